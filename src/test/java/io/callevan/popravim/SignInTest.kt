package io.callevan.popravim

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

class SignInTest : AppTest() {
    private val email = "new@example.com"

    /** A guest goes from the top bar to Login and gets a code; the button waits for a valid email and consent. */
    private fun sendCode() {
        launch()
        click("Войти")
        node("Получить код").assertIsNotEnabled()
        type("Ваш email", "new@example")
        click("Даю согласие")
        node("Получить код").assertIsNotEnabled()
        type("Ваш email", " $email ")
        node("Получить код").assertIsEnabled()
        click("Даю согласие")
        node("Получить код").assertIsNotEnabled()
        click("Даю согласие")
        click("Получить код")
        waitText("Код из письма")
    }

    /** Asserts the local session is gone and Login shows, as after logout. */
    private fun assertSignedOut() {
        waitFor("login") { vm.route == "login" && shown("Получить код") }
        assertTrue(vm.user == null && vm.tickets.isEmpty() && !vm.online)
        assertNull(app.api.store.read())
        waitFor("socket closed") { server.socketCount() == 0 }
    }

    /** The last permission prompt the activity showed, or null. */
    private fun prompt(): PermissionsRequest? {
        var last: PermissionsRequest? = null
        scenario.onActivity { last = shadowOf(it).lastRequestedPermission }
        return last
    }

    /** Answers the permission prompt as the system would. */
    @Suppress("DEPRECATION")
    private fun answer(result: Int) = prompt()!!.let { p ->
        scenario.onActivity { it.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, intArrayOf(result)) }
    }

    @Test
    fun guestSignsInByEmailedCode() {
        sendCode()
        type("Код из письма", server.code(email)!!)
        click("Войти")
        waitFor("ticket list") { vm.route == "tickets" && vm.email == email && vm.online }
        assertEquals("client", server.users()[email])
        assertTrue(app.api.store.read() in server.sessions)
    }

    @Test
    fun resendCountsDownThenSendsNewCode() {
        sendCode()
        val first = server.code(email)
        // The countdown's LaunchedEffect waits on Compose's clock; a tick lasts a frame longer than a second.
        compose.mainClock.advanceTimeBy(55_000)
        compose.mainClock.advanceTimeUntil(10_000) { shown("Повторить через 1 сек.") }
        node("Повторить через 1 сек.").assertIsNotEnabled()
        compose.mainClock.advanceTimeUntil(2_000) { shown("Отправить код ещё раз") }
        click("Отправить код ещё раз")
        waitText("Новый код отправлен")
        waitText("Повторить через 60 сек.")
        assertNotEquals(first, server.code(email))
    }

    @Test
    fun wrongCodeKeepsCodeStepAndLockShows429() {
        sendCode()
        val wrong = server.code(email)!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        type("Код из письма", "12345")
        node("Войти").assertIsNotEnabled()
        // Only digits count, six at most.
        type("Код из письма", "${wrong.take(3)}-${wrong.drop(3)}9")
        click("Войти")
        waitText("Неверный код")
        assertTrue(shown("Код из письма") && vm.user == null)
        repeat(4) { type("Код из письма", wrong); click("Войти") }
        waitText("Слишком много попыток")
        assertTrue(server.isLocked(email) && shown("Код из письма"))
        click("Другой email")
        click("Получить код")
        waitText("Слишком много попыток")
        assertFalse(shown("Код из письма"))
    }

    @Test
    fun pushRegisteredWhenAllowedAndLogoutForgetsIt() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launch(email)
        waitFor("token") { server.pushTokens.values.contains(email) }
        val token = server.pushTokens.keys.single()
        assertEquals("android", server.tokens.getValue(token).platform)
        assertNull(prompt())
        click("Профиль")
        click("Выйти")
        assertSignedOut()
        assertTrue(server.pushTokens.isEmpty() && server.sessions.isEmpty())
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertNotEquals(token, FirebaseMessaging.getInstance().token.result)
    }

    @Test
    fun deniedPushIsAskedOnceAndRegistersNothing() {
        launch(email)
        waitFor("prompt") { prompt()?.requestedPermissions?.toList() == listOf(POST_NOTIFICATIONS) }
        answer(PERMISSION_DENIED)
        scenario.close()
        launch(email)
        waitFor("boot") { vm.pushReady && vm.online }
        waitFor { true }
        assertNull(prompt())
        assertTrue(server.pushTokens.isEmpty())
    }

    @Test
    fun grantFromPromptRegistersToken() {
        launch(email)
        waitFor("prompt") { prompt() != null }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        answer(PERMISSION_GRANTED)
        waitFor("token") { server.pushTokens.values.contains(email) }
    }

    @Test
    fun unauthorizedActionEndsSession() {
        server.createTicket(email, "Сайт не открывается")
        launch(email)
        waitFor("online") { vm.online }
        // Lets the refresh that follows the socket's opening (150 ms on; a new list of new rows) land first, so the action meets the 401.
        val boot = vm.tickets
        waitFor("catch-up refresh") { vm.tickets !== boot }
        server.sessions.clear()
        click("Уведомления")
        assertSignedOut()
        assertTrue(shown("Войдите, чтобы продолжить."))
    }

    @Test
    fun unauthorizedBackgroundRefreshEndsSession() {
        launch(email)
        waitFor("online") { vm.online }
        server.sessions.clear()
        server.createTicket(email, "Сайт не открывается")
        assertSignedOut()
    }
}
