/*
 * Re-requests a sign-in code the same way as LoginSendCode but leaves sent untouched.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class LoginResendCode(
    private val vm: AppModel,
    private val email: MutableState<String>,
    private val remaining: MutableIntState,
) : () -> Unit {
    override fun invoke() { vm.action {
        vm.api.call("auth/code", obj("email" to email.value.trim(), "consent" to true))
        // After the call returns, remaining is reset to 60 and a notice is shown through vm.info.
        remaining.intValue = 60
        vm.info = "Новый код отправлен"
    } }
}
