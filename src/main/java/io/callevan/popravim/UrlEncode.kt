/*
 * URL-encodes a string as UTF-8, for example a space becomes "+".
 */
package io.callevan.popravim

import java.net.URLEncoder

fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
