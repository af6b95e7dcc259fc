/*
 * Replaces the hint of the item at index, cut to 500 characters, and assigns a new list so
 * Compose sees a change.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesHintEdit(private val items: MutableState<List<AccessItem>>, private val index: Int) : (String) -> Unit {
    override fun invoke(v: String) {
        // An out-of-range index matches no item, so every item is kept.
        items.value = items.value.mapIndexed { i, item ->
            if (i == index) item.copy(hint = v.take(500)) else item
        }
    }
}
