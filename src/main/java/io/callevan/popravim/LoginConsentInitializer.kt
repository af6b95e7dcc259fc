/*
 * Creates the observable login consent flag, starting as false.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

private fun LoginConsentInitializer() = mutableStateOf(false)
