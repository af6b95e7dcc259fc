/*
 * Suspending callback that delegates to vm.refresh(), so it must be invoked from a coroutine.
 */
package io.callevan.popravim

private class TicketListRefresh(
    private val vm: AppModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.refresh()
    }
}
