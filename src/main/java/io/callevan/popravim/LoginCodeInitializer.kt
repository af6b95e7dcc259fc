/*
 * Creates the observable login code state, starting as an empty string.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

internal fun LoginCodeInitializer() = mutableStateOf("")
