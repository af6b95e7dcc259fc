package io.callevan.popravim

import java.util.UUID

/**
 * Makes a new random UUID string on every call, so each call gives a distinct id.
 */
internal object NewTicketSubmission : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
