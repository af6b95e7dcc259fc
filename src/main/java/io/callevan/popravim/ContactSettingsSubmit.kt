/*
 * Runs a two-step email change driven by the sent flag: the first call requests a code for the
 * address in to and sets sent, the next verifies code.
 */
package io.callevan.popravim

import androidx.compose.runtime.MutableState

suspend fun contactSettingsSubmit(
    vm: AppModel, sent: MutableState<Boolean>, to: MutableState<String>, code: MutableState<String>,
) { if (!sent.value) { vm.api.call("profile/code", obj("consent" to true, "email" to to.value)); sent.value = true }
    else { vm.api.call("profile/verify", obj("email" to to.value, "code" to code.value)); sent.value = false; to.value = ""; vm.info = "Новый email сохранён" } }
