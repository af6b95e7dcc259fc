/*
 * Puts the login form back to unsent, with an empty code.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal fun ResetLoginForm(sent: MutableState<Boolean>, code: MutableState<String>) {
    sent.value = false
    code.value = ""
}
