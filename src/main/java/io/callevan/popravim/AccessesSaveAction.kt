/*
 * A click callback for vm.action; legacy.value is read only when the suspend body runs.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesSaveAction(private val vm: AppModel, private val id: String, private val legacy: MutableState<String>) : () -> Unit {
    override fun invoke() {
        vm.action(AccessesSaveSuspend(vm, id, legacy))
    }
}
