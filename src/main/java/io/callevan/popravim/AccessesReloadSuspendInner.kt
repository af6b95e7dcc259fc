/*
 * A suspend lambda object that calls vm.reloadAccess for one id.
 */
package io.callevan.popravim

internal class AccessesReloadSuspendInner(private val vm: AppModel, private val id: String) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.reloadAccess(id)
    }
}
