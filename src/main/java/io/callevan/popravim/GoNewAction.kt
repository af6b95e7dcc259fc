/*
 * Callable that forwards the "new" key to the model's go method.
 */
package io.callevan.popravim

internal class GoNewAction(private val vm: AppModel) : () -> Unit {
    override fun invoke() {
        vm.go("new")
    }
}
