/*
 * A text change handler that stores input in legacy, keeping only its first 10,000 characters.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal class AccessesLegacyChange(private val legacy: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        legacy.value = it.take(10_000)
    }
}
