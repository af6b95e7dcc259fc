package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates an empty sent state, where empty means no code has been requested yet.
 */
internal object NewTicketSentState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
