/*
 * A plain callback that hands AccessesForceReloadSuspend for this id to vm.action.
 */
package io.callevan.popravim

internal class AccessesForceReloadAction(private val vm: AppModel, private val id: String) : () -> Unit {
    override fun invoke() {
        vm.action(AccessesForceReloadSuspend(vm, id))
    }
}
