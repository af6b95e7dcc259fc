package io.callevan.popravim

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TicketTest : AppTest() {
    private val c = "c@example.com"
    private val o = "owner@example.com"

    private fun open(email: String, id: String) = launch(email, Intent(app, MainActivity::class.java).putExtra("ticketId", id))

    /** Posts as email straight to the stand-in, as the other side of the ticket would. */
    private fun post(email: String, path: String, body: RequestBody) = http(path, body, email)

    private fun form(name: String, value: String) = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(name, value)

    private fun act(email: String, id: String, action: String, vararg fields: Pair<String, String>) = post(email, "tickets/$id/conditions",
        JSONObject(mapOf("action" to action, "version" to ticket(id).getString("updatedAt"), "fields" to JSONObject(fields.toMap())))
            .toString().toRequestBody("application/json".toMediaType()))

    private fun ticket(id: String) = server.ticket(id)!!.getJSONObject("ticket")
    private fun all(id: String, key: String) = server.ticket(id)!!.arr(key)
    private fun unread(id: String, email: String) = all(id, "unread").filter { it.s("user") == email }

    private fun started(): Intent { var i: Intent? = null; scenario.onActivity { i = shadowOf(it).nextStartedActivity }; return i!! }

    private fun send() { compose.onNodeWithContentDescription("Отправить").performClick(); waitFor { !vm.busy } }

    @Test
    fun chatShowsPagesInOrderAndMarksSeenMessagesRead() {
        val id = server.createTicket(c, "hello")
        (1..24).forEach { post(o, "tickets/$id/messages", form("text", "m$it").build()) }
        open(c, id)
        waitText("m24")
        val texts = { vm.detail!!.arr("messages").map { it.s("text") } }
        assertEquals((5..24).map { "m$it" }, texts())
        val source = { text: String -> all(id, "messages").first { it.s("text") == text }.s("id") }
        waitFor("m24 read") { unread(id, c).none { it.s("sourceId") == source("m24") } }
        assertTrue(unread(id, c).any { it.s("sourceId") == source("m1") })
        waitFor { !vm.busy }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        click("Показать ранние сообщения")
        waitFor { texts().size == 25 }
        assertEquals(listOf("hello") + (1..24).map { "m$it" }, texts())
        post(o, "tickets/$id/messages", form("text", "m25").build())
        waitFor("older page kept") { texts() == listOf("hello") + (1..25).map { "m$it" } }
        // Read above, m25 arrives off screen and stays unread.
        assertTrue(unread(id, c).any { it.s("sourceId") == source("m25") })
    }

    @Test
    fun sendKeepsTheDraftUntilTheServerTakesIt() {
        val id = server.createTicket(c, "hello", site = "https://shop.example")
        open(c, id)
        click("https://shop.example")
        assertEquals("https://shop.example", started().dataString)
        type("Написать…", "see files")
        click("Условия работы")
        click("Переписка")
        val big = Attachment("a.png", "image/png", Base64.encodeToString(ByteArray(4_500_000), Base64.NO_WRAP), 4_500_000)
        val draft = vm.chatDrafts[id]!!
        draft.files.value = listOf(big, big.copy(name = "b.png"))
        val messageId = draft.messageId.value
        send()
        waitText("Файлы вместе больше 8 МБ.")
        assertEquals("see files", draft.text.value)
        assertEquals(2, draft.files.value.size)
        draft.files.value = listOf(big)
        send()
        val sent = all(id, "messages").last()
        assertEquals(listOf("see files", messageId), listOf(sent.s("text"), sent.s("messageId")))
        assertEquals(4_500_000, sent.getJSONArray("files").getJSONObject(0).getInt("size"))
        assertTrue(draft.text.value.isEmpty() && draft.files.value.isEmpty() && draft.messageId.value.isEmpty())
        assertEquals(listOf("hello", "see files"), vm.detail!!.arr("messages").map { it.s("text") })
    }

    @Test
    fun teamActionIsConfirmedOnlyWhileTheTicketIsUnchanged() {
        val id = server.createTicket(c, "fix it")
        open(o, id)
        waitFor("created read") { unread(id, o).none { it.s("kind") == "created" } }
        click("Условия работы")
        click("Взять на оценку")
        val confirm = { compose.onNode(hasText("Подтвердить")) }
        confirm().assertIsEnabled()
        val stale = ticket(id).getString("updatedAt")
        act(o, id, "note", "note" to "call first")
        waitText("Условия изменились. Выберите действие ещё раз.")
        confirm().assertIsNotEnabled()
        node("owner@example.com · call first")
        scenario.onActivity { vm.action { vm.changeConditions(id, "assess", stale, null, emptyMap()) } }
        waitFor { vm.error == "Условия изменились. Выберите действие ещё раз." }
        click("Взять на оценку")
        click("Подтвердить")
        waitText("На оценке")
        click("Отправить предложение")
        listOf("Состав работ" to "Fix", "Что не входит" to "Hosting", "Срок выполнения" to "3 days",
            "Действует до (ГГГГ-ММ-ДД)" to "2099-01-01", "Стоимость, ₽" to "500").forEach { (label, value) ->
            confirm().assertIsNotEnabled()
            type(label, value)
        }
        click("Подтвердить")
        waitText("Предложение № 1 · до 2099-01-01")
        node("500 ₽")
        val rows = compose.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes().map { it.config.toString() }
        assertTrue(rows.indexOfFirst { "Предложение готово" in it } in 0 until rows.indexOfFirst { "Заявка создана" in it })
    }

    @Test
    fun paymentStaysPendingRefundShowsAndInvoiceDownloads() {
        val id = server.createTicket(c, "ssl please", serviceId = "ssl")
        open(c, id)
        click("Условия работы")
        click("Оплатить")
        assertEquals("${server.url}/pay/$id", started().dataString)
        waitText("Продолжить оплату")
        node("Платёж обрабатывается")
        server.markPaid(id)
        waitText("Оплачена")
        node("Платежи и возвраты")
        waitFor("payment event read") { unread(id, c).none { it.s("kind") == "payment" } }
        assertFalse(shown("Продолжить оплату"))
        act(o, id, "recordRefund", "amount" to "900", "providerId" to "r1")
        waitText("Частично возвращено")
        node("Возвращено 900 ₽")
        val pdf = "%PDF-1.4 invoice".toByteArray()
        post(o, "tickets/$id/invoice", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("files", "invoice.pdf", pdf.toRequestBody("application/pdf".toMediaType())).build())
        click("invoice.pdf")
        val target = File.createTempFile("invoice", ".pdf")
        scenario.onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        waitFor("invoice saved") { !vm.busy && target.readBytes().contentEquals(pdf) }
    }
}
