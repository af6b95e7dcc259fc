/*
 * Creates the order-management selection state, starting as an empty string.
 */
package io.callevan.popravim

import androidx.compose.runtime.mutableStateOf

internal fun ManageOrdersSelectedInitializer() = mutableStateOf("")
