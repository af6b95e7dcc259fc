/*
 * Sets the e-mail and clears sent and code, so the next submit requests a fresh code for the new
 * address.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class OnEmailChanged(
    private val email: MutableState<String>,
    private val sent: MutableState<String>,
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
        sent.value = ""
        code.value = ""
    }
}
