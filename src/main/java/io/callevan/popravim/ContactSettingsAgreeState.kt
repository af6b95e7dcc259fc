/*
 * Supplies a new Compose boolean state, starting false, on every invocation.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ContactSettingsAgreeState : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
