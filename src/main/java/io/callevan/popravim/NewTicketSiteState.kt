package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates an empty site state, and an empty site is submitted without any added scheme.
 */
internal object NewTicketSiteState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
