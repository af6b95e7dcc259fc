/*
 * Creates the observable login email state, starting as an empty string.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

internal fun LoginEmailInitializer() = mutableStateOf("")
