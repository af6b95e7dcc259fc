package io.callevan.popravim


/** A file attached to a message or an invoice. */
data class Attachment(val name: String, val mime: String, val base64: String, val size: Int)
