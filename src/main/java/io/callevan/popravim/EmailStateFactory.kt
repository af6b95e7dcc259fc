/*
 * Singleton factory: each call returns a new, independent Compose state holding an empty string.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmailStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
