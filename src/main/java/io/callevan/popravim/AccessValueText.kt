/*
 * Shows the answer stored under the item's id, and recomposes when that map entry changes.
 */
package io.callevan.popravim

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun AccessValueText(values: SnapshotStateMap<String, String>, item: AccessItem) {
    // A missing key gives an empty string, so it also gets the placeholder.
    val value = values[item.id].orEmpty()
    Text("Ответ: ${value.ifBlank { "Пока не передан" }}")
}
