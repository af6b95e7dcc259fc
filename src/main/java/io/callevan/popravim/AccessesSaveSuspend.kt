/*
 * Posts legacy.value as "text" to tickets/{id}/accesses, then reloads the access with true, then
 * calls vm.refresh; if any step throws, the later steps don't run.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesSaveSuspend(private val vm: AppModel, private val id: String, private val legacy: MutableState<String>) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.api.call("tickets/$id/accesses", obj("text" to legacy.value))
        vm.reloadAccess(id, true)
        vm.refresh()
    }
}
