/*
 * Turns a JSON object into Compose-observable editing state: item definitions and purpose from its
 * request object, one value per item, and legacy text.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

class AccessDraft(val data: JSONObject) {
    private val request = data.getJSONObject("request")

    val items = mutableStateOf(arr(request, "items").map { item ->
        AccessItem(
            id = s(item, "id"),
            label = s(item, "label"),
            hint = s(item, "hint"),
        )
    })
    val purpose = mutableStateOf(s(request, "purpose"))
    val values = mutableStateMapOf<String, String>().apply {
        // Every item id gets an entry, which is empty when the values object is absent.
        items.value.forEach { put(it.id, data.optJSONObject("values")?.let { values -> s(values, it.id) } ?: "") }
    }
    val legacy = mutableStateOf(s(data, "text"))
}
