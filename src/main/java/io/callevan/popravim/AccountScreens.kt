/*
 * Two Compose screens: a welcome page and a two-step sign-in by emailed code. The welcome buttons
 * pass a label to vm.btnHermes, then switch screens. The login screen keeps its step flag, inputs,
 * consent and resend countdown in rememberSaveable state. Shared AppModel state supplies busy,
 * which disables buttons while a request runs, and outcome, which each action clears first. Both
 * code requests report back through a label callback that decides whether to advance, start a
 * cooldown or stay on the current step.
 */
package io.callevan.popravim

import android.util.Patterns
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// ── Приветствие ────────────────────────────────────────────────────────────
@Composable
internal fun Welcome(vm: AppModel) = Page {
    Spacer(Modifier.height(24.dp))
    Text("Сайт капризничает?\nПоправим.", style = MaterialTheme.typography.displaySmall)
    Text(
        "Помощь с сайтом без сложных слов. Расскажите, что случилось, — разберёмся вместе.",
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(8.dp))
    Primary("Рассказать о задаче") {
        vm.btnHermes("task")
        vm.goto(Screen.Brief)
        // Incremented after the screen switch, so every tap produces a new value even if Brief was
        // already shown.
        vm.focusSeq++
    }
    OutlinedButton({ vm.btnHermes("help"); vm.goto(Screen.Catalog) },
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            ) {
        Text("Выбрать услугу")
    }
    Text("Выберите услугу с готовой ценой или расскажите о своей задаче.")
    WebLink("Как мы работаем", "/")
    WebLink("Политика конфиденциальности", "/legal/privacy")
}

/**
 * Surrounding whitespace is ignored only for this check, and a blank string never matches the
 * pattern.
 */
private fun validEmail(v: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(v.trim()).matches()

// ── Вход по коду из письма ─────────────────────────────────────────────────
@Composable
internal fun Login(vm: AppModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var consentOk by rememberSaveable { mutableStateOf(false) }
    // Секунды до повторной отправки кода.
    var resendLeft by rememberSaveable { mutableIntStateOf(0) }

    // Секундный тик кулдауна.
    LaunchedEffect(resendLeft) {
        // The effect is keyed on resendLeft, so each decrement restarts it for another one-second
        // wait until the value reaches 0. For example, starting at 3 gives three ticks of about
        // one second each.
        if (resendLeft > 0) {
            delay(1_000L)
            resendLeft -= 1
        }
    }

    Page {
        Heading(if (codeSent) "Введите код" else "Войти в кабинет")
        Text(
            if (codeSent) "Отправили шестизначный код на ${email}."
            else "Введите email — пришлём на него код для входа. Пароль не нужен."
        )

        if (!codeSent) {
            Field("Ваш email", email, { email = it }, keyboardType = KeyboardType.Email)
            Consent(
                label = "Даю согласие на обработку персональных данных",
                checked = consentOk, onChecked = { consentOk = it },
            )
            WebLink("Текст согласия", "/legal/consent")

            Primary(
                "Получить код",
                enabled = !vm.busy && consentOk && validEmail(email),
            ) {
                vm.outcome = null
                // A null label moves to the code step. A label like "rate_limited:45" sets a
                // 45-second countdown. Without a parsable number after the colon, such as plain
                // "rate_limited", substringAfter returns the whole string, toIntOrNull gives null,
                // and 60 is used. Any other label keeps the email step.
                vm.requestEmailCode(email) { label ->
                    when {
                        label == null -> codeSent = true
                        label.startsWith("rate_limited") ->
                            // «rate_limited:N» — сколько секунд ещё ждать
                            resendLeft = label.substringAfter(':').toIntOrNull() ?: 60
                        else -> codeSent = false
                    }
                }
            }
        } else {
            Field("Код из письма", code, { code = it }, keyboardType = KeyboardType.NumberPassword)
            // This is enabled only when exactly six characters are entered and nothing is busy.
            Primary("Войти", enabled = !vm.busy && code.length == 6) {
                vm.outcome = null
                // The completion callback is empty, so this screen takes no further step when the
                // login call finishes.
                vm.loginEmailCode(email, code) { }
            }
            // Повторная отправка с обратным отсчётом.
            TextButton(
                onClick = {
                    vm.outcome = null
                    vm.requestEmailCode(email) { label ->
                        when {
                            // A successful resend starts a 60-second countdown. Labels other than
                            // null and rate_limited leave the countdown unchanged.
                            label == null -> resendLeft = 60
                            label.startsWith("rate_limited") ->
                                resendLeft = label.substringAfter(':').toIntOrNull() ?: 60
                        }
                    }
                },
                enabled = resendLeft == 0 && !vm.busy,
            ) { Text(if (resendLeft > 0) "Отправить ещё раз · ${resendLeft} с" else "Отправить ещё раз") }
            // Going back clears the code but keeps the email and any running countdown.
            TextButton(onClick = { codeSent = false; code = "" }) { Text("Другой email") }
        }
    }
}
