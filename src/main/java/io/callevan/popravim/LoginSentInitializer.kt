/*
 * Creates the observable login sent flag, starting as false.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

internal fun LoginSentInitializer() = mutableStateOf(false)
