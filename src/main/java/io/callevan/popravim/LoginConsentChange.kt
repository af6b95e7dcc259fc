/*
 * Callback that stores each toggled boolean into the shared consent state.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

class LoginConsentChange(private val consent: MutableState<Boolean>) :
    Function1<Boolean, Unit> { override fun invoke(it: Boolean) { consent.value = it } }
