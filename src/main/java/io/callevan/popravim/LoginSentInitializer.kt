/*
 * Creates the observable login sent flag, starting as false.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

private fun LoginSentInitializer() = mutableStateOf(false)
