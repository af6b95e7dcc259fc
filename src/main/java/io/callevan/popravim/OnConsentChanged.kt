/*
 * Writes the given consent flag into its shared boolean state, replacing the old value.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnConsentChanged(
    private val consent: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        consent.value = it
    }
}
