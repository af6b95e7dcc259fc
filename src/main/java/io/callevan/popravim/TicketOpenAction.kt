/*
 * Per-ticket callback that calls vm.go with "ticket/" plus s(t, "id"), building the route each
 * time it runs.
 */
package io.callevan.popravim

import org.json.JSONObject

internal class TicketOpenAction(
    private val vm: AppModel,
    private val t: JSONObject,
) : () -> Unit {
    override fun invoke() = vm.go("ticket/${
    s(
        t,
        "id"
    )
}")
}
