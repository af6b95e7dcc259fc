package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a new empty description state, and every call yields a separate holder.
 */
internal object NewTicketDescriptionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
