/*
 * Builds a callback that stores each chosen service string into selected.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

private fun SelectedServiceSetter(selected: MutableState<String>) = { it: String ->
    selected.value = it
}
