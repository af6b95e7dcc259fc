/*
 * Supplies a new Compose string state, initially empty, on every invocation.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ContactSettingsToState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
