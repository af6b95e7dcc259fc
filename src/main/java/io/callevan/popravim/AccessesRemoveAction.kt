/*
 * Drops the item at index by filtering and assigns a new list; an out-of-range index keeps every
 * item.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesRemoveAction(private val items: MutableState<List<AccessItem>>, private val index: Int) : () -> Unit {
    override fun invoke() {
        items.value = items.value.filterIndexed { i, _ -> i != index }
    }
}
