/*
 * Requests a sign-in code for the trimmed email inside vm.action, then marks the code sent and
 * sets remaining to 60.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class LoginSendCode(
    private val vm: AppModel,
    private val email: MutableState<String>,
    private val sent: MutableState<Boolean>,
    private val remaining: MutableIntState,
) : () -> Unit {
    override fun invoke() { vm.action {
        vm.api.call("auth/code", obj("email" to email.value.trim(), "consent" to true))
        // Reached only after api.call returns without throwing, so a failed request leaves sent
        // and remaining unchanged.
        sent.value = true
        remaining.intValue = 60
    } }
}
