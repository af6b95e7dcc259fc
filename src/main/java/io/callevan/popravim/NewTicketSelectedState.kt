package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates an empty selection state, where empty means no service fields are sent.
 */
internal object NewTicketSelectedState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
