/*
 * Builds a code input handler that keeps only digits, at most six, so "12a3456789" becomes
 * "123456".
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

internal fun SixDigitCodeFilter(code: MutableState<String>) = { it: String ->
    code.value = it.filter { ch -> ch.isDigit() }.take(6)
}
