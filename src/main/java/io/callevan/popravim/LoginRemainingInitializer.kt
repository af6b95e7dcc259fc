/*
 * Creates the remaining-seconds counter at zero, which ResendButtonText shows as the resend
 * prompt.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableIntStateOf

private fun LoginRemainingInitializer() = mutableIntStateOf(0)
