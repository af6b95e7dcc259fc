package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a new consent flag state that starts false, a separate holder on every call.
 */
internal object NewTicketConsentState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
