/*
 * Builds a callback that stores each chosen service string into selected.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal fun SelectedServiceSetter(selected: MutableState<String>) = { it: String ->
    selected.value = it
}
