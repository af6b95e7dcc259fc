/*
 * Writes the given terms flag into its shared boolean state, replacing the old value.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnTermsChanged(
    private val terms: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        terms.value = it
    }
}
