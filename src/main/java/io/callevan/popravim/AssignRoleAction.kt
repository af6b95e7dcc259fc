/*
 * Callable that saves a role for one email address on the server, then refreshes the model and
 * shows a notice.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AssignRoleAction(
    private val vm: AppModel,
    private val selection: MutableState<Pair<String, String>?>,
    private val address: String,
    private val role: String,
) : () -> Unit {
    override fun invoke() {
        // Selection is cleared before vm.action runs.
        selection.value = null
        vm.action {
            vm.api.call("users/role", obj("email" to address, "role" to role))
            vm.refresh()
            vm.info = "Права сохранены. Пользователю нужно обновить кабинет."
        }
    }
}
