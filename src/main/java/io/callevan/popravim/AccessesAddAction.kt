/*
 * Appends an AccessItem with a random UUID string as its id and two empty strings, assigning a new
 * list.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import java.util.UUID

internal class AccessesAddAction(private val items: MutableState<List<AccessItem>>) : () -> Unit {
    override fun invoke() {
        items.value = items.value + AccessItem(UUID.randomUUID().toString(), "", "")
    }
}
