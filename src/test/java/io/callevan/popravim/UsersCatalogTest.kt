/*
 * Runs the app's owner and admin screens through Compose UI tests and checks each result both on
 * screen and in the server's state. The helpers at the top wrap sign-in, navigation and taps, so
 * each test reads as a list of screen steps. The tests cover inviting a user, changing their role
 * and removing them; unlocking a locked address; editing the catalog and reading analytics;
 * creating a service; and a save rejected over a stale revision.
 */
package io.callevan.popravim

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UsersCatalogTest : AppTest() {
    /**
     * The address every test acts on, and the default signed-in user for call.
     */
    private val a = "a@example.com"
    // The factory keeps the first Application in a static, but each test has its own: reset before and after.
    private fun call(path: String, body: JSONObject? = null, email: String? = a) = http(path, body?.let(::json), email)
    private fun open(email: String, button: String) { launch(email); tap("Профиль"); tap(button) }
    private fun users() = open("owner@example.com", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f\u043c\u0438")
    private fun manage() { server.setRole(a, "admin"); open(a, "\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u0438 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u0438"); waitText("Каталог услуг") }
    /**
     * Taps the action, confirms it in the dialog, then polls the server until a has the expected
     * role. For example, confirm("Сделать исполнителем", "executor") returns once users()[a] is
     * "executor".
     */
    private fun confirm(button: String, role: String?) { tap(button); tap("Подтвердить"); waitFor(button) { server.users()[a] == role } }
    // A click by its semantics action, as a shown snackbar may cover the button's place.
    private fun tap(t: String, i: Int = 0) {
        // Waits for the label first, since indexing a node that has not appeared yet would fail.
        waitText(t)
        // Matching by substring lets i choose among every node that contains t. A failed scroll,
        // as for a node outside a scrollable container, is ignored.
        compose.onAllNodes(hasText(t, substring = true))[i].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        // Lets the next step start only once the view model has settled.
        waitFor { !vm.busy }
    }
    private fun pick(title: String) { tap("Услуга:"); tap(title) }

    @Test
    fun ownerInvitesChangesRolesAndRemoves() {
        users()
        waitText("Главный администратор")
        type("Email пользователя", a)
        tap("Пригласить")
        waitText("Приглашение отправлено")
        // A successful invitation clears the email field.
        node("Email пользователя").assertTextContains("", substring = false)
        waitText("Клиент")
        tap("Сменить роль")
        tap("Отмена")
        // Cancelling the dialog must leave the role unchanged on the server.
        assertEquals("client", server.users()[a])
        confirm("Сменить роль", "admin")
        waitText("Администратор")
        confirm("Сделать исполнителем", "executor")
        confirm("Убрать исполнителя", "client")
        // The label matches more than one node, so the second match is tapped.
        tap("Удалить из компании", 1)
        waitFor("removed") { a !in server.users() && !shown(a) }
    }

    @Test
    fun inviteFailureAdminByEmailAndLoginLimitReset() {
        server.setRole(a, "client")
        // Five failed verifications in a row lock the address, which the next line asserts.
        repeat(5) { call("auth/verify", JSONObject().put("email", a).put("code", "000000"), null) }
        assertTrue(server.isLocked(a))
        users()
        tap("Сбросить лимит входа", 1)
        waitFor("unlocked") { !server.isLocked(a) }
        call("auth/code", JSONObject().put("email", a).put("consent", true), null)
        // Once the limit is reset, a code can be requested again.
        assertTrue(server.code(a) != null)
        type("Email пользователя", a)
        tap("Пригласить")
        // a already exists on the server through setRole, so the invitation is expected to be
        // refused.
        waitText("Приглашение не отправлено")
        confirm("Назначить администратором", "admin")
    }

    @Test
    fun adminEditsServiceAndSeesAnalytics() {
        // One free-form ticket and one ticket from a catalog service, giving the 1 and 1 split and
        // the stage count of 2 checked below.
        server.createTicket("c@example.com", "Своя задача")
        server.createTicket("c@example.com", "Форма", "fix-form")
        manage()
        waitText("Индивидуальные: 1 · Из каталога: 1")
        assertTrue(shown("Android: 2") && shown("Создано · 2") && shown("Согласовано · 1"))
        pick("Починить форму заявки")
        node("fix-form").assertIsNotEnabled()
        type("Цена, ₽", "5100")
        tap("Сохранить")
        waitText("Услуга сохранена")
        // After saving, the service picker goes back to its placeholder.
        waitText("Услуга: Выберите услугу")
        assertTrue("\"price\":5100" in call("catalog"))
    }

    @Test
    fun newServiceRulesUnavailableAndOldRevision() {
        manage()
        pick("Добавить услугу")
        compose.onNode(isToggleable()).assertIsOn()
        node("Код услуги").assertIsEnabled()
        listOf("Код услуги" to "new-one", "Название" to "Новая", "Описание" to "д", "Что входит" to "в", "Что не входит" to "н", "Срок" to "1 день")
            .forEach { (k, v) -> type(k, v) }
        // Save stays disabled until a price is entered.
        node("Сохранить").assertIsNotEnabled()
        type("Цена, ₽", "100")
        tap("Доступна для заказа")
        tap("Сохранить")
        waitText("Услуга сохранена")
        assertTrue("new-one" in call("catalog?all=1") && "new-one" !in call("catalog", email = null))
        pick("Починить форму заявки")
        // Writes back the first catalog service with its current revision, so the server moves the
        // revision on. The save that follows expects the stale-revision message.
        call("catalog", JSONObject(call("catalog")).getJSONArray("services").getJSONObject(0).put("title", "Другое"))
        tap("Сохранить")
        waitText("Услугу уже изменили")
        scenario.close()
        // Relaunches as a client and jumps straight to the manage route. Neither the catalog
        // screen nor an error may appear.
        launch("c@example.com")
        waitFor { vm.ready && !vm.busy }
        vm.go("manage")
        waitFor { !vm.busy }
        assertFalse(shown("Каталог услуг") || vm.error.isNotBlank())
    }
}
