/*
 * Suspending retry callback that just awaits vm.refresh(), the same work as TicketListRefresh.
 */
package io.callevan.popravim

private class TicketListRetry(
    private val vm: AppModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.refresh()
    }
}
