/*
 * Builds a callback that copies each new Boolean into the enabled state.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal fun EnabledSetter(enabled: MutableState<Boolean>) = { it: Boolean ->
    enabled.value = it
}
