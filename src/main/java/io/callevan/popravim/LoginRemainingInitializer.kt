/*
 * Creates the remaining-seconds counter at zero, which ResendButtonText shows as the resend
 * prompt.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableIntStateOf

internal fun LoginRemainingInitializer() = mutableIntStateOf(0)
