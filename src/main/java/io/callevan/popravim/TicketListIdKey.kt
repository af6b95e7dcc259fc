/*
 * Key function that maps a ticket JSONObject to the string returned by s(t, "id").
 */
package io.callevan.popravim

import org.json.JSONObject

private object TicketListIdKey : (JSONObject) -> String {
    override fun invoke(t: JSONObject): String = s(t, "id")
}
