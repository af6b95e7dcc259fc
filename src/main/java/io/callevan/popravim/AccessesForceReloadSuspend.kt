/*
 * A suspend lambda that calls vm.reloadAccess with this id and true.
 */
package io.callevan.popravim

internal class AccessesForceReloadSuspend(private val vm: AppModel, private val id: String) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.reloadAccess(id, true)
    }
}
