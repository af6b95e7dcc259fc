/*
 * Renders an email-change form that shows the account's contacts, takes a new address and consent,
 * and reveals a code field once a code is requested. Contacts are reloaded whenever the sent flag
 * changes. Editing the address clears both the flag and the code, which restarts the two-step
 * flow. The read and write helpers only get or set a state's value.
 */
package io.callevan.popravim

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType

@Composable

fun ContactSettings(vm: AppModel) {
    // Form inputs use rememberSaveable so they survive recreation, while contacts use plain
    // remember because they are fetched again.
    val to = rememberSaveable { mutableStateOf("") }
    val sent = rememberSaveable { mutableStateOf(false) }
    val code = rememberSaveable { mutableStateOf("") }
    val agree = rememberSaveable { mutableStateOf(false) }
    val contacts = remember { mutableStateOf("") }
    // Keyed on the sent flag, so the profile is fetched on first show and again after each flip,
    // such as false to true. runCatching drops fetch or JSON errors and keeps the previous
    // text.
    LaunchedEffect(readSent(sent)) {
        runCatching {
            val array = vm.api.call("profile").getJSONArray("contacts")
            writeContacts(contacts, (0 until array.length()).joinToString(" · ", transform = JsonArrayStringAt(array)))
        }
    }
    Text(readContacts(contacts))
    Field("Новый email", readTo(to), { value ->
        writeTo(to, value)
        // Clearing these means a changed address always needs a fresh code.
        writeSent(sent, false)
        writeCode(code, "")
    }, type = KeyboardType.Email)
    Consent("Даю согласие на обработку персональных данных", readAgree(agree)) { checked -> writeAgree(agree, checked) }
    // Keeps only digits, at most six, so "12-34 567" becomes "123456".
    if (readSent(sent)) Field("Код подтверждения", readCode(code), { value -> writeCode(code, value.filter(Char::isDigit).take(6)) }, type = KeyboardType.NumberPassword)
    OutlinedButton({ vm.action { contactSettingsSubmit(vm, sent, to, code) } },
        enabled = !vm.busy && readAgree(agree) && validEmail(readTo(to)) && (!readSent(sent) || readCode(code).length == 6)) {
        Text(if (readSent(sent)) "Подтвердить" else "Получить код")
    }
}

private fun readTo(state: MutableState<String>): String = state.value

private fun writeTo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSent(state: MutableState<Boolean>): Boolean = state.value

private fun writeSent(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCode(state: MutableState<String>): String = state.value

private fun writeCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readAgree(state: MutableState<Boolean>): Boolean = state.value

private fun writeAgree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContacts(state: MutableState<String>): String = state.value

private fun writeContacts(state: MutableState<String>, value: String) {
    state.value = value
}
