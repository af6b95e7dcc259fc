/*
 * Key function for the notification list: the notification's id string.
 */
package io.callevan.popravim

import org.json.JSONObject

internal fun notificationKey(item: JSONObject): String = s(item, "id")
