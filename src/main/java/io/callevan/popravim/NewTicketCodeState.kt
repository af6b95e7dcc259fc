package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a fresh code state that starts empty, and each call returns a separate holder.
 */
internal object NewTicketCodeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
