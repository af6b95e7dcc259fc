/*
 * Drives MainActivity against the test server to check a ticket's Доступы tab for owner and
 * client. The private helpers seed server state over HTTP as a given email, open the ticket
 * straight on that tab, and read the window flags or the server's stored accesses. Each test
 * compares the screen and vm against what the server then holds. Server-side requests can be sent
 * before or during an open session; the stale-copy test relies on the second.
 */
package io.callevan.popravim

import android.content.Intent
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessesTest : AppTest() {
    private val owner = "owner@example.com"
    private val client = "client@example.com"

    private fun post(email: String, path: String, body: JSONObject) = http(path, json(body), email)

    /**
     * Sends the request as owner. Each pair becomes one item whose id and label are the first
     * string and hint the second, so "FTP" to "Хост и пароль" gives id "FTP", label "FTP", hint
     * "Хост и пароль".
     */
    private fun request(id: String, rev: String, vararg rows: Pair<String, String>) = post(owner, "tickets/$id/accesses/request",
        JSONObject().put("revision", rev).put("purpose", "work")
            .put("items", JSONArray(rows.map { JSONObject().put("id", it.first).put("label", it.first).put("hint", it.second) })))

    /**
     * The !! makes an unknown ticket id fail here rather than later.
     */
    private fun accesses(id: String) = server.ticket(id)!!.getJSONObject("accesses")

    /** Opens the ticket's Доступы tab as email and waits for the loaded accesses. */
    private fun open(email: String, id: String) {
        // The ticketId extra makes the activity open that ticket, and the first wait needs the
        // detail loaded before the tab can be clicked.
        launch(email, Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("ticketId", id))
        waitFor("ticket") { vm.detail != null && !vm.busy }
        compose.onNodeWithText("Доступы").performClick()
        waitFor("accesses") { vm.access != null && !vm.busy }
    }

    /**
     * The flags are read inside onActivity, which hands the activity over on the main thread; the
     * captured var carries the value out.
     */
    private fun flags(): Int { var f = 0; scenario.onActivity { f = it.window.attributes.flags }; return f }

    private fun tap(text: String, i: Int = 0) {
        // Matches exact, clickable text and picks the i-th match, so a repeated label such as a
        // second row's Удалить can be chosen; unlike click, it does not wait for busy to clear
        // first.
        compose.onAllNodes(hasText(text) and hasClickAction())[i].performScrollTo().performClick()
        waitFor { !vm.busy }
    }

    /**
     * Scrolls first so that enabled checks can follow on the returned node.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { performScrollTo() }

    @Test
    fun tabIsSecureLoadsOnceAndRetries() {
        val id = server.createTicket(client, "Сайт")
        open(client, id)
        // Infix and binds tighter than !=, so this tests the masked bit, not the whole flag word.
        assertTrue(flags() and FLAG_SECURE != 0)
        val first = vm.access
        waitFor("socket") { vm.online && !vm.busy }   // a new online value reruns the load effect
        // The same instance shows the online change did not load the accesses a second time.
        assertSame(first, vm.access)
        scenario.onActivity { vm.access = null }   // as a failed load leaves it
        click("Повторить")
        waitFor("reload") { vm.access != null }
        assertNotSame(first, vm.access)
        compose.onNodeWithText("Переписка").performClick()
        waitFor("secure cleared") { flags() and FLAG_SECURE == 0 }
        // Leaving the tab drops the loaded accesses as well as the secure flag.
        assertEquals(null, vm.access)
    }

    @Test
    fun teamSendsAndCancelsRequest() {
        val id = server.createTicket(client, "Сайт")
        open(owner, id)
        click("Нужны для")
        click("Выполнения")
        click("Добавить доступ")
        // A single empty row is not enough to send.
        button("Отправить запрос доступов").assertIsNotEnabled()
        type("Название доступа 1", "Х".repeat(130))
        type("Что нужно передать", "п".repeat(510))
        click("Добавить доступ")
        type("Название доступа 2", "Лишний")
        // Index 1 removes the second row, leaving the first.
        tap("Удалить", 1)
        waitFor { !shown("Лишний") }
        click("Отправить запрос доступов")
        waitFor("request") { accesses(id).getJSONObject("request").optString("revision") == "1" }
        val request = accesses(id).getJSONObject("request")
        val item = request.getJSONArray("items").getJSONObject(0)
        assertEquals("work", request.getString("purpose"))
        assertEquals(1, request.getJSONArray("items").length())
        // The label keeps only its first 120 characters and the hint its first 500, although 130
        // and 510 were typed.
        assertEquals("Х".repeat(120) to "п".repeat(500), item.getString("label") to item.getString("hint"))
        waitText("Название доступа 1")
        tap("Удалить")
        click("Отменить запрос доступов")
        // Cancelling leaves the request with no revision.
        waitFor("cancel") { accesses(id).getJSONObject("request").optString("revision") == "" }
    }

    @Test
    fun rowsStopAtTwenty() {
        open(owner, server.createTicket(client, "Сайт"))
        repeat(20) { click("Добавить доступ") }
        button("Добавить доступ").assertIsNotEnabled()
        // All twenty rows sit in the one draft the model holds.
        assertEquals(20, vm.accessDrafts.values.single().items.value.size)
    }

    @Test
    fun clientAnswersAndTeamSeesIt() {
        val id = server.createTicket(client, "Сайт")
        request(id, "", "FTP" to "Хост и пароль", "CMS" to "")
        open(client, id)
        waitText("Хост и пароль")
        type("FTP", "ftp.example:secret")
        type("CMS", "   ")
        click("Сохранить доступы")
        waitFor("answer") { accesses(id).getString("answerRevision") == "1" }
        val values = accesses(id).getJSONObject("values")
        assertEquals("ftp.example:secret", values.getString("FTP"))
        // The whitespace-only CMS answer is left out of the saved values.
        assertFalse(values.has("CMS"))
        // Closing first lets the owner start a fresh activity and model.
        scenario.close()
        open(owner, id)
        waitText("ftp.example:secret")
    }

    @Test
    fun legacyTextSavedByClientReadOnlyForTeam() {
        val id = server.createTicket(client, "Сайт")
        post(client, "tickets/$id/accesses", JSONObject().put("text", "старый пароль"))
        open(client, id)
        type("старый пароль", "новый пароль")
        click("Сохранить")
        waitFor("legacy") { accesses(id).getString("text") == "новый пароль" }
        scenario.close()
        open(owner, id)
        waitText("новый пароль")
        // The team sees the text but gets neither a Сохранить button nor any editable field.
        assertTrue(compose.onAllNodes(hasText("Сохранить") or hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun staleCopyIsReplacedByRetry() {
        val id = server.createTicket(client, "Сайт")
        request(id, "", "FTP" to "")
        post(client, "tickets/$id/accesses", JSONObject().put("text", "старое"))
        open(client, id)
        type("FTP", "черновик")
        // A new revision arrives while the client's draft is open, which should mark the copy
        // stale and block both saves until Повторить reloads.
        request(id, "1", "SSH" to "")
        waitText("Доступы изменились")
        button("Сохранить доступы").assertIsNotEnabled()
        button("Сохранить").assertIsNotEnabled()
        tap("Повторить")
        waitText("SSH")
        assertFalse(shown("Доступы изменились") || shown("черновик"))
        button("Сохранить доступы").assertIsEnabled()
    }

    @Test
    fun backgroundDropsAccessesAndDrafts() {
        val id = server.createTicket(client, "Сайт")
        request(id, "", "FTP" to "")
        open(client, id)
        type("FTP", "черновик")
        // Sending the activity to the background must clear both the loaded accesses and the
        // drafts.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(vm.access == null && vm.accessDrafts.isEmpty())
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Back in front, the tab reloads by itself only if it sees the socket down first.
        waitFor("reload or retry") { vm.access != null || shown("Загружаем доступы") }
        // When no reload happened on its own, the retry button brings the accesses back.
        if (vm.access == null) tap("Повторить")
        waitText("FTP")
        assertFalse(shown("черновик"))
    }
}
