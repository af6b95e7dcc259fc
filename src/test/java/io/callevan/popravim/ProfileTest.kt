package io.callevan.popravim

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    private val owner = "owner@example.com"
    private val catalog = "\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u0438 \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u0435\u043b\u0438"
    private val users = "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f\u043c\u0438"
    private val delete = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043a\u0430\u0431\u0438\u043d\u0435\u0442"
    // The nav icon's semantics are cleared, so the badge is checked through vm.unread, the count it shows.
    // The factory keeps the first Application in a static, but each test has its own: reset before and after.
    private fun started(): Intent { lateinit var i: Intent; scenario.onActivity { i = shadowOf(it).nextStartedActivity }; return i }
    private fun post(path: String, body: JSONObject) = http(path, json(body), owner)
    private fun list(t: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true))
    private fun confirmDelete() = compose.onNode(hasText("\u0423\u0434\u0430\u043b\u0438\u0442\u044c")).performClick()
    private fun profile(email: String) { launch(email); click("Профиль"); waitText("\u0412\u0430\u0448 \u043f\u0440\u043e\u0444\u0438\u043b\u044c") }

    @Test
    fun notificationsBadgeReadAllNextPageAndOpen() {
        repeat(10) { server.createTicket("c@example.com", "Задача $it") }
        launch(owner)
        waitFor("badge 10") { vm.unread == 10 }
        val last = server.createTicket("c@example.com", "Задача новая")
        waitFor("badge 11") { vm.unread == 11 }
        click("Уведомления")
        waitText("Задача новая")
        // A socket-driven refresh may bring back the first page alone meanwhile: load again until all are in.
        waitFor("next page") {
            if (vm.notificationsCursor.isNotEmpty() && !vm.busy) { list("Показать ещё"); node("Показать ещё").performClick() }
            vm.notifications.size == 11
        }
        list("Задача 0")
        click("Прочитать всё")
        waitFor("all read") { vm.unread == 0 }
        assertTrue(server.notifications(owner).all { it.getBoolean("read") })
        list("Задача новая")
        click("Задача новая")
        assertEquals("ticket/$last", vm.route)
    }

    @Test
    fun clientIsNotifiedOfTeamChangesOnly() {
        val id = server.createTicket("c@example.com", "Своя задача")
        launch("c@example.com")
        click("Уведомления")
        waitText("Новых уведомлений нет")
        node("Прочитать всё").assertIsNotEnabled()
        post("tickets/$id/conditions", JSONObject().put("action", "assess").put("version", server.ticket(id)!!.getJSONObject("ticket").getString("updatedAt")))
        waitText("Заявка на оценке")
        assertTrue(vm.unread == 1 && !shown("Показать ещё"))
        node("Прочитать всё").assertIsEnabled()
    }

    @Test
    fun profileSavesNameAndOpensScreensAndIntents() {
        profile(owner)
        node("\u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440")
        node("Не задано")
        node("Сохранить имя").assertIsNotEnabled()
        type("Имя в профиле", "Иван")
        type("Местоположение", "Казань")
        click("Сохранить имя")
        waitText("Профиль обновлён")
        scenario.close()
        profile(owner)
        node("Имя на вывеске")
        assertTrue(shown("Иван") && shown("Казань"))
        node("Сохранить имя").assertIsNotEnabled()
        click("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439")
        started().let { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action); assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE)) }
        click("\u041f\u043e\u043b\u0438\u0442\u0438\u043a\u0430 \u043a\u043e\u043d\u0444\u0438\u0434\u0435\u043d\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u0438")
        assertEquals("https://service.example/legal/privacy", started().dataString)
        click(catalog)
        waitText("Каталог услуг")
        click("Профиль")
        click(users)
        waitText("Пригласить")
    }

    @Test
    fun roleBadgeAndButtonsFollowFlags() {
        server.setRole("a@example.com", "admin")
        server.setRole("e@example.com", "executor")
        listOf("a@example.com" to "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440",
            "e@example.com" to "\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c",
            "c@example.com" to "\u041a\u043b\u0438\u0435\u043d\u0442").forEach { (email, badge) ->
            profile(email)
            assertTrue(email, shown(badge) && shown(catalog) == (email[0] == 'a') && !shown(users))
            scenario.close()
        }
    }

    @Test
    fun contactEmailChangedByCode() {
        profile("c@example.com")
        waitText("c@example.com")
        type("Новый email", "new@example.com")
        node("Получить код").assertIsNotEnabled()
        click("Даю согласие")
        click("Получить код")
        type("Код подтверждения", "12-34 5678")
        node("Код подтверждения").assertTextContains("123456")
        click("Подтвердить")
        waitText("Неверный код")
        type("Код подтверждения", server.code("new@example.com")!!)
        click("Подтвердить")
        waitText("Новый email сохранён")
        waitText("new@example.com")
        assertTrue("new@example.com" in server.users())
    }

    @Test
    fun deleteAccountCancelThenConfirm() {
        profile("c@example.com")
        click(delete)
        click("\u041e\u0442\u043c\u0435\u043d\u0430")
        assertTrue("c@example.com" in server.users() && vm.user != null)
        click(delete)
        confirmDelete()
        waitText("\u041a\u0430\u0431\u0438\u043d\u0435\u0442 \u0443\u0434\u0430\u043b\u0451\u043d")
        assertTrue("c@example.com" !in server.users() && vm.user == null && app.api.store.read() == null)
    }

    @Test
    fun ownerCannotDeleteAndKeepsSession() {
        profile(owner)
        click(delete)
        confirmDelete()
        waitText("не может удалить")
        assertTrue(owner in server.users() && vm.user != null)
    }
}
