/*
 * Callback that resets the shared confirm flag to false and changes nothing else.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class ProfileConfirmDismiss(
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
    }
}
