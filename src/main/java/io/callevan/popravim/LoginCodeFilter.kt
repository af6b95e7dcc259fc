/*
 * Keeps only digits and truncates to six, so "12a3-4567" becomes "123456".
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

class LoginCodeFilter(private val code: MutableState<String>) :
    Function1<String, Unit> { override fun invoke(it: String) { code.value = it.filter { char -> char.isDigit() }.take(6) } }
