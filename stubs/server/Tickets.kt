/*
 * The tickets of the in-memory stand-in server (StandIn.kt): creation, the list and its filters,
 * the detail with its chat, unread entries, conditions (the workflow below), payment and accesses.
 *
 * Workflow, by who acts (client = the ticket's author, team = executor, admin, owner):
 *   a custom task starts "new"; a catalog service starts "awaiting_payment" at its price.
 *   team   assess                                              new -> assessment
 *   team   offer [scope, exclusions, deadline, expires, price]  new|assessment|awaiting_access|clarification|offer_pending -> offer_pending
 *   client accept []                                           offer_pending -> awaiting_payment (canPay)
 *   client question [question]                                 offer_pending -> clarification
 *   client POST payment                                        paymentStatus pending; markPaid (test hook) -> paid
 *   team   start [assignee]                                    paid -> in_progress
 *   team   complete [result]                                   in_progress -> review
 *   client approve [] / rework [reason]                        review -> completed / in_progress
 *   client cancel [reason]                                     any status before payment -> cancelled
 *   team   cancel [reason]                                     any open status -> cancelled
 *   team   recordRefund [amount, providerId]                   money paid, not all refunded -> partially_refunded | refunded
 *   team   note [note]                                         internal note, team only
 *   A posted access request moves new|assessment to awaiting_access; an answer or a cancel moves it back to assessment.
 */
package io.callevan.popravim.stub

import java.time.LocalDate
import java.time.ZoneOffset
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal class Message(val id: String, val seq: Long, val author: User, val text: String, val createdAt: String,
                       val files: List<StoredFile>, val messageId: String)
internal class Unread(val id: String, val user: User, val kind: String, val sourceId: String)
internal class Act(val id: String, val label: String, vararg val fields: String)

internal class Ticket(val id: String, val seq: Long, val client: User, val createdAt: String, val source: String, val site: String,
                      val description: String, val submissionId: String, val service: JSONObject?) {
    var status = "new"
    var updatedAt = createdAt
    var price: Double? = null
    var offer: JSONObject? = null
    var question = ""
    var result = ""
    var cancelReason = ""
    var assignee = ""
    var paymentStatus = "unpaid"
    var payment: JSONObject? = null
    var retries = 0
    var refundStatus = "none"
    var refund: JSONObject? = null
    var paid = 0.0
    var refunded = 0.0
    var invoice: StoredFile? = null
    val files = mutableListOf<StoredFile>()
    val transactions = mutableListOf<JSONObject>()
    val history = mutableListOf<JSONObject>()
    val notes = mutableListOf<JSONObject>()
    val messages = mutableListOf<Message>()
    val unread = mutableListOf<Unread>()
    var request: JSONObject? = null          // {revision, purpose, items}
    var requests = 0                         // request revisions ever made
    var answerRevision = 0
    var accessPending = false                // a request the client has not answered yet
    val values = linkedMapOf<String, String>()
    var legacy = ""
    val reached = mutableSetOf("new")
    fun move(to: String) { status = to; reached += to }
}

private val statuses = setOf("new", "assessment", "offer_pending", "awaiting_access", "clarification", "awaiting_payment", "paid",
    "in_progress", "review", "completed", "cancelled")
private val closed = setOf("completed", "cancelled")
private val beforePayment = setOf("new", "assessment", "awaiting_access", "clarification", "offer_pending", "awaiting_payment")

internal fun visible(t: Ticket, u: User) = u.team || t.client === u

/** The actions this user may take on the ticket now. */
internal fun actions(t: Ticket, u: User): List<Act> {
    val a = mutableListOf<Act>()
    if (t.client === u) {
        if (t.status == "offer_pending") { a += Act("accept", "Принять предложение"); a += Act("question", "Задать вопрос", "question") }
        if (t.status == "review") { a += Act("approve", "Принять работу"); a += Act("rework", "Вернуть на доработку", "reason") }
        if (t.status in beforePayment && t.paymentStatus != "paid") a += Act("cancel", "Отменить заявку", "reason")
    }
    if (u.team) {
        if (t.status == "new") a += Act("assess", "Взять на оценку")
        if (t.status in setOf("new", "assessment", "awaiting_access", "clarification", "offer_pending"))
            a += Act("offer", "Отправить предложение", "scope", "exclusions", "deadline", "expires", "price")
        if (t.status == "paid") a += Act("start", "Начать работу", "assignee")
        if (t.status == "in_progress") a += Act("complete", "Сдать работу", "result")
        if (t.status !in closed) a += Act("cancel", "Отменить заявку", "reason")
        if (t.paid > t.refunded) a += Act("recordRefund", "Записать возврат", "amount", "providerId")
        a += Act("note", "Внутренний комментарий", "note")
    }
    return a.distinctBy { it.id }
}

/**
 * Records a change: bumps updatedAt (conditions changes only), adds history, gives the other side an
 * unread entry of this kind and a notification, and pokes the sockets of everyone concerned.
 * actor null (billing, tests) reaches both sides; teamOnly keeps it from the client.
 */
internal fun StandIn.changed(t: Ticket, actor: User?, kind: String?, title: String, detail: String = "",
                             sourceId: String = t.id, bump: Boolean = true, teamOnly: Boolean = false) {
    val now = stamp()
    if (bump) { t.updatedAt = now; t.history += jo("at" to now, "title" to title, "reason" to detail) }
    val team = users.filter { it.team }
    val concerned = if (teamOnly) team else (team + t.client).distinct()
    if (kind != null && !teamOnly) {
        val to = when { actor == null -> concerned; actor === t.client -> team; else -> listOf(t.client) }
        to.filter { it !== actor && it in users }.forEach { u ->
            t.unread += Unread(uuid(), u, kind, sourceId)
            notice(u, title, "Заявка № ${t.id.take(8)}" + if (detail.isNotEmpty()) ": ${detail.take(140)}" else "", t.id)
        }
    }
    tell(concerned, jo("type" to "ticket", "id" to t.id).toString())
}

/**
 * Sets the payment to paid directly, with no YooKassa confirmation or notification behind it. The
 * amount is the ticket price, or 0.0 when no price is set. A payment record is created here if
 * payment() never made one.
 */
internal fun StandIn.paid(t: Ticket) {
    val amount = t.price ?: 0.0
    t.paymentStatus = "paid"
    t.payment = (t.payment ?: jo("id" to uuid(), "mode" to "yookassa_test")).put("status", "paid")
    t.paid += amount
    t.transactions += jo("at" to stamp(), "amount" to amount, "status" to "paid")
    t.move("paid")
    changed(t, null, "payment", "Оплата получена", "${wrap(amount)} ₽")
}

private fun fileJson(f: StoredFile) = jo("id" to f.id, "name" to f.name, "type" to f.type, "size" to f.bytes.size)

private fun messageJson(m: Message, t: Ticket, viewer: User) = jo("id" to m.id, "text" to m.text, "createdAt" to m.createdAt,
    "author" to m.author.email, "authorName" to m.author.name, "team" to (m.author !== t.client), "own" to (m.author === viewer),
    "messageId" to m.messageId, "files" to m.files.map(::fileJson))

private fun listJson(t: Ticket, viewer: User) = jo("id" to t.id, "status" to t.status, "order_date" to t.createdAt.take(10),
    "service_name" to (t.service?.optString("title") ?: "Индивидуальная задача"), "urgent" to false,
    "paymentStatus" to t.paymentStatus, "refundStatus" to t.refundStatus, "createdAt" to t.createdAt, "updatedAt" to t.updatedAt,
    "client" to if (viewer.team) t.client.email else null)

internal fun ticketJson(t: Ticket, viewer: User): JSONObject = listJson(t, viewer).apply {
    put("service", t.service ?: JSONObject.NULL)
    put("site", t.site); put("description", t.description); put("source", t.source)
    put("files", wrap(t.files.map(::fileJson)))
    put("price", wrap(t.price)); put("offer", wrap(t.offer))
    put("question", t.question); put("result", t.result); put("cancelReason", t.cancelReason); put("assignee", t.assignee)
    put("payment", wrap(t.payment)); put("paymentMode", "yookassa_test")
    put("canPay", t.client === viewer && t.status == "awaiting_payment" && t.paymentStatus != "paid")
    put("refund", wrap(t.refund)); put("invoice", wrap(t.invoice?.let { jo("id" to it.id, "name" to it.name) }))
    put("actions", wrap(actions(t, viewer).map { jo("id" to it.id, "label" to it.label, "fields" to it.fields.toList()) }))
    put("transactions", wrap(t.transactions)); put("history", wrap(t.history))
    if (viewer.team) put("internalNotes", wrap(t.notes))
    t.request?.let { put("accessRequest", jo("revision" to it.getString("revision"), "purpose" to it.getString("purpose"))) }
    put("answerRevision", t.answerRevision.toString())
}

internal fun accessJson(t: Ticket) = jo(
    "request" to (t.request ?: jo("revision" to "", "purpose" to "estimate", "items" to emptyList<Any>())),
    "values" to t.values.toMap(), "answerRevision" to t.answerRevision.toString(), "text" to t.legacy)

/** The team's full view of a ticket for test assertions: detail, every message, accesses. */
internal fun StandIn.fullView(t: Ticket): JSONObject {
    val observer = User("", "admin", "")
    return jo("ticket" to ticketJson(t, observer), "messages" to t.messages.map { messageJson(it, t, observer) },
        "accesses" to accessJson(t), "unread" to t.unread.map { jo("id" to it.id, "kind" to it.kind, "sourceId" to it.sourceId, "user" to it.user.email) })
}

internal fun StandIn.ticketRoute(c: Call): MockResponse {
    val me = c.me()
    if (c.segs.size == 1) return if (c.method == "POST") {
        val (fields, uploads) = c.form
        ok(ticketJson(newTicket(me, fields, uploads), me))
    } else listTickets(c, me)
    val t = tickets.firstOrNull { it.id == c.segs[1] }?.takeIf { visible(it, me) } ?: throw Fail(404, "Заявка не найдена.")
    return when ("${c.method} ${c.segs.drop(2).joinToString("/")}") {
        "GET " -> detail(c, t, me)
        "POST read" -> {
            val ids = c.json.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }.orEmpty()
            t.unread.removeAll { it.user === me && it.id in ids }
            ok(jo("unread" to t.unread.count { it.user === me }))
        }
        "POST messages" -> postMessage(c, t, me)
        "POST conditions" -> conditions(c, t, me)
        "POST payment" -> payment(c, t, me)
        "POST invoice" -> invoice(c, t, me)
        "GET accesses" -> ok(accessJson(t))
        "POST accesses" -> when {
            c.json.has("items") -> accessRequest(c, t, me)
            c.json.has("values") -> accessAnswer(c, t, me)
            else -> accessText(c, t, me)
        }
        "POST accesses/request" -> accessRequest(c, t, me)
        "POST accesses/answer" -> accessAnswer(c, t, me)
        "POST accesses/text" -> accessText(c, t, me)
        else -> throw Fail(404, "Не найдено.")
    }
}

private fun checkFiles(uploads: List<Upload>, pdfOnly: Boolean = false) {
    if (uploads.size > 5) throw Fail(400, "Можно прикрепить не больше 5 файлов.")
    uploads.forEach {
        val ok = if (pdfOnly) it.type == "application/pdf"
        else it.type.startsWith("image/") || it.type == "application/pdf" || it.type.startsWith("video/")
        if (!ok) throw Fail(400, if (pdfOnly) "Загрузите PDF." else "Нельзя прикрепить этот тип файла.")
        if (it.bytes.size > if (it.type.startsWith("video/")) 8_388_608 else 5_242_880) throw Fail(400, "Файл слишком большой.")
    }
    if (uploads.sumOf { it.bytes.size } > 8_388_608) throw Fail(400, "Файлы вместе больше 8 МБ.")
}

private fun StandIn.store(uploads: List<Upload>, t: Ticket) =
    uploads.map { StoredFile(uuid(), it.name, it.type, it.bytes, t.id).also { f -> files[f.id] = f } }

internal fun StandIn.newTicket(client: User, f: Map<String, String>, uploads: List<Upload>): Ticket {
    val submissionId = f["submissionId"].orEmpty().trim()
    if (submissionId.isNotEmpty()) tickets.firstOrNull { it.client === client && it.submissionId == submissionId }?.let { return it }
    val description = f["description"].orEmpty().trim()
    if (description.isEmpty()) throw Fail(400, "Расскажите о задаче.")
    if (description.length > 10_000) throw Fail(400, "Описание слишком длинное.")
    if (f["consent"] != "true") throw Fail(400, "Нужно согласие на обработку персональных данных.")
    if (f["terms"] != "true") throw Fail(400, "Нужно принять условия работы.")
    val site = f["site"].orEmpty().trim()
    if (site.isNotEmpty() && !Regex("^https?://[^\\s/]+\\.[^\\s]+$").matches(site)) throw Fail(400, "Проверьте ссылку на сайт.")
    val source = f["source"].orEmpty().ifBlank { "android" }
    if (source !in setOf("android", "site")) throw Fail(400, "Неизвестный источник заявки.")
    val serviceId = f["serviceId"].orEmpty().trim()
    val service = if (serviceId.isEmpty()) null else catalog.firstOrNull { it.getString("id") == serviceId && it.optBoolean("available") }
        ?: throw Fail(400, "Эта услуга сейчас недоступна.")
    if (service != null) {
        val version = f["serviceVersion"].orEmpty().trim()
        val quoted = f["quotedPrice"].orEmpty().trim()
        if ((version.isNotEmpty() && version.toIntOrNull() != service.optInt("revision")) ||
            (quoted.isNotEmpty() && quoted.toDoubleOrNull() != service.optDouble("price")))
            throw Fail(409, "Условия услуги изменились. Проверьте их и отправьте заявку снова.")
    }
    checkFiles(uploads)
    val t = Ticket(uuid(), next(), client, stamp(), source, site, description, submissionId, service?.let { JSONObject(it.toString()) })
    tickets += t
    t.files += store(uploads, t)
    t.messages += Message(uuid(), next(), client, description, t.createdAt, t.files.toList(), "")
    if (service != null) { t.price = service.optDouble("price"); t.move("awaiting_payment") }
    t.history += jo("at" to t.createdAt, "title" to "Заявка создана", "reason" to "")
    changed(t, client, "created", "Новая заявка", description, bump = false)
    return t
}

private fun StandIn.listTickets(c: Call, me: User): MockResponse {
    val filter = c.q("filter").orEmpty().ifEmpty { "all" }
    val test: (Ticket) -> Boolean = if (me.team) when (filter) {
        "all" -> { _ -> true }
        "reply" -> { t -> t.status !in closed && t.messages.lastOrNull()?.author === t.client }
        "access" -> { t -> t.accessPending }
        in statuses -> { t -> t.status == filter }
        else -> throw Fail(400, "Неизвестный фильтр.")
    } else when (filter) {
        "all" -> { _ -> true }
        "action" -> { t -> t.status in setOf("offer_pending", "awaiting_payment", "review") || t.accessPending }
        "active" -> { t -> t.status !in closed }
        "closed" -> { t -> t.status in closed }
        else -> throw Fail(400, "Неизвестный фильтр.")
    }
    var all = tickets.filter { visible(it, me) && test(it) }
    if (me.admin) {
        c.q("q")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { q ->
            all = all.filter { t -> listOf(t.id, t.client.email, t.site, t.description, t.service?.optString("title").orEmpty())
                .any { it.lowercase().contains(q) } }
        }
        c.q("date")?.trim()?.takeIf { it.isNotEmpty() }?.let { d ->
            runCatching { LocalDate.parse(d) }.getOrElse { throw Fail(400, "Дата в формате ГГГГ-ММ-ДД.") }
            all = all.filter { it.createdAt.startsWith(d) }
        }
        when (c.q("type")) { "fixed" -> all = all.filter { it.service != null }; "custom" -> all = all.filter { it.service == null } }
        c.q("paymentStatus")?.takeIf { it.isNotEmpty() }?.let { p -> all = all.filter { it.paymentStatus == p } }
        c.q("refundStatus")?.takeIf { it.isNotEmpty() }?.let { r -> all = all.filter { it.refundStatus == r } }
    }
    all = all.sortedByDescending { it.seq }
    c.q("before")?.toLongOrNull()?.let { b -> all = all.filter { it.seq < b } }
    val page = all.take(StandIn.TICKET_PAGE)
    return ok(jo("tickets" to page.map { listJson(it, me) },
        "nextCursor" to if (all.size > page.size) page.last().seq.toString() else null))
}

private fun StandIn.detail(c: Call, t: Ticket, me: User): MockResponse {
    val before = c.q("before")?.toLongOrNull()
    val pool = if (before == null) t.messages else t.messages.filter { it.seq < before }
    val page = pool.takeLast(StandIn.MESSAGE_PAGE)
    return ok(jo("ticket" to ticketJson(t, me), "messages" to page.map { messageJson(it, t, me) },
        "nextCursor" to if (pool.size > page.size) page.first().seq.toString() else null,
        "unread" to t.unread.filter { it.user === me }.map { jo("id" to it.id, "kind" to it.kind, "sourceId" to it.sourceId) }))
}

private fun StandIn.postMessage(c: Call, t: Ticket, me: User): MockResponse {
    val (f, uploads) = c.form
    val messageId = f["messageId"].orEmpty().trim()
    if (messageId.isNotEmpty()) t.messages.firstOrNull { it.messageId == messageId }?.let { return ok(messageJson(it, t, me)) }
    val text = f["text"].orEmpty().trim()
    if (text.isEmpty() && uploads.isEmpty()) throw Fail(400, "Напишите сообщение или прикрепите файл.")
    if (text.length > 10_000) throw Fail(400, "Сообщение слишком длинное.")
    checkFiles(uploads)
    val m = Message(uuid(), next(), me, text, stamp(), store(uploads, t), messageId)
    t.messages += m
    changed(t, me, "message", "Новое сообщение", text.ifEmpty { "Файлы: ${m.files.size}" }, sourceId = m.id, bump = false)
    return ok(messageJson(m, t, me))
}

private fun money(s: String, what: String): Double =
    s.replace(',', '.').replace(" ", "").toDoubleOrNull()?.takeIf { it > 0 } ?: throw Fail(400, "$what: число больше нуля.")

private fun StandIn.conditions(c: Call, t: Ticket, me: User): MockResponse {
    val b = c.json
    val act = actions(t, me).firstOrNull { it.id == str(b, "action") }
        ?: throw Fail(409, "Это действие сейчас недоступно. Обновите заявку.")
    if (str(b, "version") != t.updatedAt) throw Fail(409, "Условия изменились. Выберите действие ещё раз.")
    val source = b.optJSONObject("fields") ?: b
    val f = act.fields.associateWith { str(source, it) }
    if (f.values.any { it.isEmpty() }) throw Fail(400, "Заполните все поля.")
    val today = LocalDate.now(ZoneOffset.UTC)
    when (act.id) {
        "assess" -> { t.move("assessment"); changed(t, me, "status", "Заявка на оценке") }
        "offer" -> {
            val expires = runCatching { LocalDate.parse(f["expires"]) }.getOrElse { throw Fail(400, "Срок действия: дата ГГГГ-ММ-ДД.") }
            if (expires < today) throw Fail(400, "Срок действия предложения уже прошёл.")
            t.price = money(f["price"]!!, "Стоимость")
            t.offer = jo("version" to (t.offer?.optInt("version") ?: 0) + 1, "scope" to f["scope"], "exclusions" to f["exclusions"],
                "deadline" to f["deadline"], "expires" to expires.toString())
            t.question = ""
            t.move("offer_pending")
            changed(t, me, "estimate", "Предложение готово", "${wrap(t.price)} ₽")
        }
        "accept" -> {
            val offer = t.offer ?: throw Fail(409, "Предложения нет.")
            val seen = str(b, "offerVersion")
            if (seen.isNotEmpty() && seen != offer.get("version").toString()) throw Fail(409, "Предложение изменилось. Проверьте его ещё раз.")
            if (LocalDate.parse(offer.getString("expires")) < today) throw Fail(409, "Срок действия предложения истёк. Попросите новое.")
            t.move("awaiting_payment")
            changed(t, me, "accepted", "Предложение принято")
        }
        "question" -> { t.question = f["question"]!!; t.move("clarification"); changed(t, me, "status", "Нужно уточнение", t.question) }
        "cancel" -> {
            t.cancelReason = f["reason"]!!
            if (t.paymentStatus == "pending") { t.paymentStatus = "cancelled"; t.payment?.put("status", "cancelled") }
            t.accessPending = false
            t.move("cancelled")
            changed(t, me, "status", "Заявка отменена", t.cancelReason)
        }
        "start" -> { t.assignee = f["assignee"]!!; t.move("in_progress"); changed(t, me, "status", "Работа началась", t.assignee) }
        "complete" -> { t.result = f["result"]!!; t.move("review"); changed(t, me, "status", "Работа сдана на проверку", t.result) }
        "approve" -> { t.move("completed"); changed(t, me, "status", "Работа принята") }
        "rework" -> { t.move("in_progress"); changed(t, me, "status", "Работа возвращена на доработку", f["reason"]!!) }
        "recordRefund" -> {
            val amount = money(f["amount"]!!, "Сумма возврата")
            if (amount > t.paid - t.refunded + 1e-9) throw Fail(400, "Сумма больше, чем осталось к возврату.")
            t.refunded += amount
            val full = t.paid - t.refunded < 0.005
            t.refundStatus = if (full) "refunded" else "partially_refunded"
            t.paymentStatus = t.refundStatus
            t.transactions += jo("at" to stamp(), "amount" to amount, "status" to t.refundStatus, "providerId" to f["providerId"])
            t.refund = jo("decision" to "Возвращено ${wrap(t.refunded)} ₽", "reason" to t.cancelReason, "amount" to t.refunded)
            changed(t, me, "payment", "Возврат ${wrap(amount)} ₽", f["providerId"]!!)
        }
        "note" -> {
            t.notes += jo("actor" to me.name.ifEmpty { me.email }, "text" to f["note"], "at" to stamp())
            changed(t, me, null, "Внутренний комментарий", teamOnly = true)
        }
    }
    return ok(jo("ticket" to ticketJson(t, me)))
}

private fun StandIn.payment(c: Call, t: Ticket, me: User): MockResponse {
    if (t.client !== me) throw Fail(403, "Оплатить может только автор заявки.")
    if (t.status != "awaiting_payment" || t.paymentStatus == "paid") throw Fail(409, "Оплата сейчас недоступна.")
    val version = str(c.json, "version")
    if (version.isNotEmpty() && version != t.updatedAt) throw Fail(409, "Условия изменились. Проверьте заявку ещё раз.")
    if (t.paymentStatus == "pending") t.retries++
    val page = "$url/pay/${t.id}"
    t.paymentStatus = "pending"
    // No YooKassa payment is created here. The returned url points at this stub's own pay page,
    // and the status stays "pending" until paid() runs. Each repeat call while the payment is
    // pending replaces the payment record and counts one more retry.
    t.payment = jo("id" to uuid(), "mode" to str(c.json, "mode").ifEmpty { "yookassa_test" }, "status" to "pending", "url" to page, "createdAt" to stamp())
    changed(t, me, null, "Платёж создан")
    return ok(jo("url" to page))
}

/** Team uploads an invoice PDF (multipart, one part "files"). */
private fun StandIn.invoice(c: Call, t: Ticket, me: User): MockResponse {
    if (!me.team) throw Fail(403, "Недостаточно прав.")
    val uploads = c.form.second
    if (uploads.size != 1) throw Fail(400, "Загрузите один PDF.")
    checkFiles(uploads, pdfOnly = true)
    t.invoice = store(uploads, t).single()
    changed(t, me, "payment", "Счёт загружен", t.invoice!!.name)
    return ok(jo("ticket" to ticketJson(t, me)))
}

private fun stale(): Nothing = throw Fail(409, "Доступы изменились. Загрузите актуальный список.")

/** An access change; it moves the status (and so updatedAt) only from one of these statuses. */
private fun StandIn.accessChanged(t: Ticket, me: User, from: Set<String>, to: String, kind: String, title: String) {
    val moves = t.status in from
    if (moves) t.move(to)
    changed(t, me, kind, title, bump = moves)
}

private fun StandIn.accessRequest(c: Call, t: Ticket, me: User): MockResponse {
    if (!me.team) throw Fail(403, "Недостаточно прав.")
    val b = c.json
    if (str(b, "revision") != (t.request?.getString("revision") ?: "")) stale()
    val raw = b.optJSONArray("items") ?: throw Fail(400, "Нет списка доступов.")
    if (raw.length() > 20) throw Fail(400, "Не больше 20 доступов.")
    val items = (0 until raw.length()).map { raw.optJSONObject(it) ?: JSONObject() }.map { i ->
        jo("id" to str(i, "id"), "label" to str(i, "label").ifEmpty { throw Fail(400, "Укажите название доступа.") }, "hint" to str(i, "hint"))
    }
    val ids = mutableSetOf<String>()   // a new row (blank id) or a repeated id gets a fresh one
    items.forEach { i -> if (!ids.add(i.getString("id")) || i.getString("id").isEmpty()) i.put("id", uuid().take(8).also { ids += it }) }
    if (items.isEmpty()) {
        if (t.request == null) throw Fail(409, "Запроса доступов нет.")
        t.request = null; t.values.clear(); t.accessPending = false
        accessChanged(t, me, setOf("awaiting_access"), "assessment", "access-cancelled", "Запрос доступов отменён")
    } else {
        val purpose = str(b, "purpose").takeIf { it in setOf("estimate", "work") } ?: "estimate"
        t.request = jo("revision" to (++t.requests).toString(), "purpose" to purpose, "items" to items)
        t.values.keys.retainAll(ids)
        t.accessPending = true
        accessChanged(t, me, setOf("new", "assessment"), "awaiting_access", "access-request", "Нужны доступы")
    }
    return ok(accessJson(t))
}

private fun StandIn.accessAnswer(c: Call, t: Ticket, me: User): MockResponse {
    if (t.client !== me) throw Fail(403, "Доступы передаёт автор заявки.")
    val b = c.json
    val request = t.request ?: stale()
    if (str(b, "revision") != request.getString("revision")) stale()
    if (b.has("answerRevision") && str(b, "answerRevision") != t.answerRevision.toString()) stale()
    val values = b.optJSONObject("values") ?: JSONObject()
    val items = request.getJSONArray("items")
    for (i in 0 until items.length()) {
        val id = items.getJSONObject(i).getString("id")
        if (!values.has(id)) continue
        val v = str(values, id)
        if (v.isEmpty()) t.values.remove(id) else t.values[id] = v
    }
    t.answerRevision++
    t.accessPending = false
    accessChanged(t, me, setOf("awaiting_access"), "assessment", "access-answer", "Доступы переданы")
    return ok(accessJson(t))
}

private fun StandIn.accessText(c: Call, t: Ticket, me: User): MockResponse {
    if (t.client !== me) throw Fail(403, "Доступы передаёт автор заявки.")
    if (!c.json.has("text")) throw Fail(400, "Нет текста доступов.")
    t.legacy = str(c.json, "text")
    t.answerRevision++
    changed(t, me, "access-answer", "Доступы обновлены", bump = false)
    return ok(accessJson(t))
}
