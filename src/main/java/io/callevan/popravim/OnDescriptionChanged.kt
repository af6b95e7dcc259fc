/*
 * Stores the description text, keeping only its first 10000 characters, so a pasted 12000 keeps
 * 10000.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import kotlin.text.take

internal class OnDescriptionChanged(
    private val description: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        description.value = it.take(10000)
    }
}
