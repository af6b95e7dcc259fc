/*
 * Creates the observable login consent flag, starting as false.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

internal fun LoginConsentInitializer() = mutableStateOf(false)
