/*
 * A plain callback that hands AccessesReloadSuspendInner for this id to vm.action.
 */
package io.callevan.popravim

internal class AccessesReloadAction(private val vm: AppModel, private val id: String) : () -> Unit {
    override fun invoke() {
        vm.action(AccessesReloadSuspendInner(vm, id))
    }
}
