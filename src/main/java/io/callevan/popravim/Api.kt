/*
 * Helpers that read a JSONObject without nulls and build one that keeps null values.
 */
package io.callevan.popravim

import org.json.JSONObject

/**
 * A missing key and an explicit JSON null both give "", not the text "null".
 */
fun JSONObject.s(key: String) = if (isNull(key)) "" else optString(key, "")

/**
 * Skips entries that are not objects and gives an empty list when the key is missing.
 */
fun JSONObject.arr(key: String) =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

/** JSONObject.put drops a key whose value is null, so nulls are written as JSONObject.NULL. */
fun obj(vararg entries: Pair<String, Any?>) =
    JSONObject().apply { entries.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
