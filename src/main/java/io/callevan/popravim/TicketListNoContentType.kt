/*
 * Content-type function that returns null for every item, giving all items the same type.
 */
package io.callevan.popravim

object TicketListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
