/*
 * A text change handler that writes input into purpose unchanged, with no length cap.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesPurposeChange(private val purpose: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        purpose.value = it
    }
}
