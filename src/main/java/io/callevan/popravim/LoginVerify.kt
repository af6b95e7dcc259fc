/*
 * Submits the trimmed email and the untrimmed code to auth/verify inside vm.action.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

class LoginVerify(
    private val vm: AppModel,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() { vm.action {
        vm.api.call("auth/verify", obj("email" to email.value.trim(), "code" to code.value))
        // Runs only if the verify call returned without throwing.
        vm.signedIn()
    } }
}
