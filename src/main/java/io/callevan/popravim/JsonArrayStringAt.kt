/*
 * Adapts a JSONArray into an index-to-CharSequence function, reading each element with getString.
 */
package io.callevan.popravim

import org.json.JSONArray

class JsonArrayStringAt(private val jsonArray: JSONArray) :
    Function1<Int, CharSequence> { override fun invoke(index: Int): CharSequence = jsonArray.getString(index) }
