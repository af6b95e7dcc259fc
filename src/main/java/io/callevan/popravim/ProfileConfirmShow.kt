/*
 * Callback that sets the shared Boolean state to true whenever it is invoked.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class ProfileConfirmShow(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = true
    }
}
