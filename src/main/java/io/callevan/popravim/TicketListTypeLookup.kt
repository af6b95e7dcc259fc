/*
 * Index-based wrapper returning contentType(items[index]); the index must lie within the bounds of
 * items.
 */
package io.callevan.popravim

class TicketListTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
