/*
 * Replaces the label of the item at index, cut to 120 characters, and assigns a new list so
 * Compose sees a change.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesLabelEdit(private val items: MutableState<List<AccessItem>>, private val index: Int) : (String) -> Unit {
    override fun invoke(v: String) {
        // An out-of-range index matches no item, so every item is kept.
        items.value = items.value.mapIndexed { i, item ->
            if (i == index) item.copy(label = v.take(120)) else item
        }
    }
}
