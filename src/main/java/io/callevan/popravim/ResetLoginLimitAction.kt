/*
 * Callable that asks the server, through the model's API, to reset one user's login limit.
 */
package io.callevan.popravim

import org.json.JSONObject

internal class ResetLoginLimitAction(private val vm: AppModel, private val u: JSONObject) : () -> Unit {
    override fun invoke() {
        vm.action {
            vm.api.call("users/reset-login", obj("email" to s(u, "email")))
            vm.info = "Лимит входа сброшен"
        }
    }
}
