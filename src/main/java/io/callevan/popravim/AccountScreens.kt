/*
 * Two Compose screens: a welcome page and a two-step sign-in by emailed code. The welcome buttons
 * open the new-ticket form. The login screen keeps its step flag, inputs, consent and resend
 * countdown in rememberSaveable state, and its buttons run the Login* helpers through vm.action.
 * Shared AppModel state supplies busy, which disables buttons while a request runs, and error,
 * which each action clears first.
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
    // Both buttons open the new-ticket form, which holds the service choice.
    Primary("Рассказать о задаче", click = GoNewAction(vm))
    OutlinedButton(GoNewAction(vm),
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
internal fun validEmail(v: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(v.trim()).matches()

// ── Вход по коду из письма ─────────────────────────────────────────────────
@Composable
internal fun Login(vm: AppModel) {
    val email = rememberSaveable { LoginEmailInitializer() }
    val code = rememberSaveable { LoginCodeInitializer() }
    val codeSent = rememberSaveable { LoginSentInitializer() }
    val consentOk = rememberSaveable { LoginConsentInitializer() }
    // Секунды до повторной отправки кода.
    val resendLeft = rememberSaveable { LoginRemainingInitializer() }

    // Секундный тик кулдауна.
    LaunchedEffect(resendLeft.intValue) {
        // The effect is keyed on resendLeft, so each decrement restarts it for another one-second
        // wait until the value reaches 0. For example, starting at 3 gives three ticks of about
        // one second each.
        if (resendLeft.intValue > 0) {
            delay(1_000L)
            resendLeft.intValue -= 1
        }
    }

    Page {
        Heading(if (codeSent.value) "Введите код" else "Войти в кабинет")
        Text(
            if (codeSent.value) "Отправили шестизначный код на ${email.value}."
            else "Введите email — пришлём на него код для входа. Пароль не нужен."
        )

        if (!codeSent.value) {
            Field("Ваш email", email.value, LoginEmailChange(email), type = KeyboardType.Email)
            Consent(
                label = "Даю согласие на обработку персональных данных",
                checked = consentOk.value, change = LoginConsentChange(consentOk),
            )
            WebLink("Текст согласия", "/legal/consent")

            // A failed request, such as a locked email, shows the server's message and keeps
            // this step.
            Primary(
                "Получить код",
                enabled = !vm.busy && consentOk.value && validEmail(email.value),
                click = LoginSendCode(vm, email, codeSent, resendLeft),
            )
        } else {
            Field("Код из письма", code.value, LoginCodeFilter(code), type = KeyboardType.NumberPassword)
            // This is enabled only when exactly six characters are entered and nothing is busy.
            Primary("Войти", enabled = !vm.busy && code.value.length == 6, click = LoginVerify(vm, email, code))
            // Повторная отправка с обратным отсчётом.
            TextButton(
                onClick = LoginResendCode(vm, email, resendLeft),
                enabled = resendLeft.intValue == 0 && !vm.busy,
            ) { ResendButtonText(resendLeft) }
            // Going back clears the code but keeps the email and any running countdown.
            TextButton(onClick = { ResetLoginForm(codeSent, code) }) { Text("Другой email") }
        }
    }
}
