/*
 * Stores the chosen service id in the shared selection state that submission reads.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnServiceSelected(
    private val selected: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        selected.value = it
    }
}
