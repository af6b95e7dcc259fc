package io.callevan.popravim

import android.net.Uri

/** A file attached to a message or an invoice. */
data class Attachment(val uri: Uri, val name: String, val size: Long)
