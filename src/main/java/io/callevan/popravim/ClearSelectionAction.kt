/*
 * Callable that clears the shared selection state, leaving no pair selected.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(private val selection: MutableState<Pair<String, String>?>) : () -> Unit {
    override fun invoke() {
        selection.value = null
    }
}
