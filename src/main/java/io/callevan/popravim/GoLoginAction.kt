/*
 * Callable that forwards the "login" key to the model's go method.
 */
package io.callevan.popravim

internal class GoLoginAction(private val vm: AppModel) : () -> Unit {
    override fun invoke() {
        vm.go("login")
    }
}
