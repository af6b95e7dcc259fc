/*
 * Builds a callback that writes each new text under one fixed key of fields.
 */
package io.callevan.popravim

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal fun FieldValueSetter(fields: SnapshotStateMap<String, String>, key: String) = { it: String ->
    fields[key] = it
}
