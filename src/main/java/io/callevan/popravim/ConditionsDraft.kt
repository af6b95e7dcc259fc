/*
 * Compose state seeded once from ticket JSON; later changes to that JSON do not update it.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/** An editable copy of a ticket's conditions, seeded from its JSON. */
class ConditionsDraft(t: JSONObject) {
    val status = mutableStateOf(t.s("status"))
    /**
     * A missing, null or blank price starts as "0" rather than empty.
     */
    val price = mutableStateOf(t.s("price").ifBlank { "0" })
    val estimate = mutableStateOf(t.s("estimate"))
    val deadline = mutableStateOf(t.s("deadline"))
    // The updatedAt the edit started from.
    val version = mutableStateOf(t.s("updatedAt"))
    /**
     * Always starts empty; the invoice is not read from the JSON.
     */
    val invoice = mutableStateOf<List<Attachment>>(emptyList())
}
