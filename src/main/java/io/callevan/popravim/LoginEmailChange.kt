/*
 * Callback that writes each new text value into the shared email state.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

class LoginEmailChange(private val email: MutableState<String>) :
    Function1<String, Unit> { override fun invoke(it: String) { email.value = it } }
