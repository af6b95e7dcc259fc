/*
 * Callback that clears the shared confirm flag first, then passes vm.logout() to vm.action.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class ProfileLogoutConfirm(
    private val vm: AppModel,
    private val confirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = false
        vm.action { vm.logout() }
    }
}
