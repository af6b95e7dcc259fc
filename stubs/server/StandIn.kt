/*
 * StandIn: the in-memory stand-in of the Popravim app's server, for the app's tests.
 *
 * The real server can't be had, so this is a small working replacement written from the app's
 * calls (see shared/SERVER.md): it keeps its state in memory and does the real work, with no
 * canned answers. Codes are made and checked, sessions are cookies, tickets move through their
 * statuses, files are stored, and every change is pushed to the open sockets it concerns. Mail,
 * billing and push delivery can't be had either: codes are printed and read through code(email),
 * payments stay pending until a test calls markPaid, push tokens are only recorded.
 *
 * Start (tests run with the project root as working directory, for stubs/server/catalog.json):
 *     val server = StandIn(ownerEmail = "owner@example.com").also { it.start() }
 *     // point the app's Api at server.url; paths are server.url + "/api/...", socket server.url + "/socket"
 *     server.shutdown()
 *
 * This file holds the server, the session, account, catalog and notification endpoints and the
 * test hooks; Tickets.kt holds the tickets, their chat, conditions, payment and accesses.
 */
package io.callevan.popravim.stub

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: status plus the Russian text the app shows. */
internal class Fail(val status: Int, message: String) : Exception(message)

class User internal constructor(var email: String, var role: String, val registeredAt: String) {
    var name = ""
    var location = ""
    val team get() = role == "executor" || role == "admin" || role == "owner"
    val admin get() = role == "admin" || role == "owner"
}

internal class Upload(val name: String, val type: String, val bytes: ByteArray)
internal class StoredFile(val id: String, val name: String, val type: String, val bytes: ByteArray, val ticketId: String)
internal class Notice(val id: String, val seq: Long, val user: User, val title: String, val text: String, val ticketId: String, val createdAt: String) {
    var read = false
}
internal class PushToken(val user: User, val platform: String, val session: String)

/** One request, decoded: method, path segments after /api/, query, JSON or multipart body, session user. */
internal class Call(val method: String, val segs: List<String>, private val url: HttpUrl, private val body: ByteArray,
                    private val contentType: String?, val user: User?, val token: String?) {
    val path = segs.joinToString("/")
    fun q(name: String): String? = url.queryParameter(name)
    fun has(name: String) = name in url.queryParameterNames
    fun me(): User = user ?: throw Fail(401, "Войдите, чтобы продолжить.")
    val json: JSONObject by lazy {
        val text = body.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "Некорректный запрос.") }
    }
    /** Plain parts as fields, parts named "files" with a filename as uploads. */
    val form: Pair<Map<String, String>, List<Upload>> by lazy {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: throw Fail(400, "Ожидается multipart/form-data.")
        val fields = linkedMapOf<String, String>()
        val uploads = mutableListOf<Upload>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val filename = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (filename == null) fields[name] = bytes.toString(Charsets.UTF_8)
                else if (name != "files") throw Fail(400, "Файлы передаются в поле files.")
                else uploads += Upload(filename.replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r"),
                    part.headers["Content-Type"] ?: "application/octet-stream", bytes)
            }
        }
        fields to uploads
    }
}

internal fun jo(vararg entries: Pair<String, Any?>) = JSONObject().apply { entries.forEach { (k, v) -> put(k, wrap(v)) } }
internal fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), wrap(x)) } }
    is Double -> if (v == Math.floor(v) && Math.abs(v) < 1e15) v.toLong() else v
    else -> v
}
/** A string field, trimmed; a missing key or JSON null gives "". */
internal fun str(o: JSONObject, key: String) = if (o.isNull(key)) "" else o.optString(key, "").trim()
internal fun uuid() = UUID.randomUUID().toString()
internal fun norm(email: String) = email.trim().lowercase()
internal fun validEmail(email: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)

class StandIn(val ownerEmail: String = "owner@example.com", catalogFile: File = File("stubs/server/catalog.json")) {
    companion object {
        const val TICKET_PAGE = 10
        const val MESSAGE_PAGE = 20
        const val NOTICE_PAGE = 10
        const val MAX_ATTEMPTS = 5
        internal const val LOCKED = "Слишком много попыток. Попробуйте позже."
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }

    private val server = MockWebServer()
    internal val lock = Any()
    private val random = SecureRandom()
    private var seq = 0L
    private var lastMillis = 0L

    internal val users = mutableListOf<User>()
    internal val sessions = mutableMapOf<String, User>()
    internal val codes = mutableMapOf<String, String>()
    internal val failures = mutableMapOf<String, Int>()
    internal val locked = mutableSetOf<String>()
    internal val tokens = linkedMapOf<String, PushToken>()
    internal val catalog = mutableListOf<JSONObject>()
    internal val tickets = mutableListOf<Ticket>()
    internal val files = mutableMapOf<String, StoredFile>()
    internal val notices = mutableListOf<Notice>()
    internal val sockets = linkedMapOf<WebSocket, User>()

    /** What push/config answers; push itself can't be had, tokens are only recorded. */
    @Volatile var pushEnabled = true

    /** The root, e.g. http://127.0.0.1:40123, no trailing slash; valid after start(). */
    val url: String get() = "http://127.0.0.1:${server.port}"

    init {
        val seed = JSONObject(catalogFile.readText()).getJSONArray("services")
        for (i in 0 until seed.length()) catalog += seed.getJSONObject(i)
        userFor(norm(ownerEmail))
    }

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                handle(request)
            } catch (e: Fail) {
                reply(e.status, jo("error" to e.message))
            } catch (e: Exception) {
                e.printStackTrace()
                reply(500, jo("error" to "Ошибка сервера."))
            }
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING   // no line per request
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() {
        dropSockets()
        server.shutdown()
    }

    // --- test hooks ---------------------------------------------------------------------------

    /** The last code "mailed" to this address (sign-in or email change), or null. */
    fun code(email: String): String? = synchronized(lock) { codes[norm(email)] }

    /** Opens a session for test setup, creating the user if new; returns the cookie value. */
    fun session(email: String): String = synchronized(lock) { open(userFor(norm(email))) }

    /** Sets a role (client, executor, admin, owner), creating the user if new. */
    fun setRole(email: String, role: String): Unit = synchronized(lock) {
        require(role in setOf("client", "executor", "admin", "owner")) { "unknown role $role" }
        userFor(norm(email)).role = role
    }

    /** Billing can't be had: only test code marks an awaiting_payment ticket paid. */
    fun markPaid(ticketId: String): Unit = synchronized(lock) {
        val t = tickets.first { it.id == ticketId }
        check(t.status == "awaiting_payment") { "ticket $ticketId is ${t.status}, not awaiting_payment" }
        paid(t)
    }

    /** Cuts every open socket, so the app has to reconnect. */
    fun dropSockets(): Unit = synchronized(lock) {
        sockets.keys.toList().forEach(::cut)
        sockets.clear()
    }

    /** Closes every open socket normally, with a close frame. */
    fun closeSockets(): Unit = synchronized(lock) { sockets.keys.forEach { it.close(1000, null) } }

    /** Creates a ticket as if the client had posted it; returns its id. */
    fun createTicket(email: String, description: String, serviceId: String? = null, site: String = ""): String =
        synchronized(lock) {
            val fields = mutableMapOf("description" to description, "site" to site, "consent" to "true", "terms" to "true")
            if (serviceId != null) fields["serviceId"] = serviceId
            newTicket(userFor(norm(email)), fields, emptyList()).id
        }

    /** Registered push tokens: token to the owner's email. */
    val pushTokens: Map<String, String> get() = synchronized(lock) { tokens.mapValues { it.value.user.email } }

    /** Users: email to role. */
    fun users(): Map<String, String> = synchronized(lock) { users.associate { it.email to it.role } }

    fun isLocked(email: String): Boolean = synchronized(lock) { norm(email) in locked }

    /** Every ticket as the team sees it in detail, with all its messages and its accesses; newest first. */
    fun tickets(): List<JSONObject> = synchronized(lock) { tickets.sortedByDescending { it.seq }.map { fullView(it) } }

    fun ticket(id: String): JSONObject? = synchronized(lock) { tickets.firstOrNull { it.id == id }?.let { fullView(it) } }

    /** A user's notifications, newest first. */
    fun notifications(email: String): List<JSONObject> =
        synchronized(lock) { notices.filter { it.user.email == norm(email) }.sortedByDescending { it.seq }.map { noticeJson(it) } }

    /** Open sockets, all or of one user. */
    fun socketCount(email: String? = null): Int =
        synchronized(lock) { sockets.values.count { email == null || it.email == norm(email) } }

    // --- plumbing -------------------------------------------------------------------------------

    internal fun next() = ++seq

    /** ISO-8601 instant with fixed millisecond width, strictly increasing, so strings sort in time order. */
    internal fun stamp(): String {
        lastMillis = maxOf(System.currentTimeMillis(), lastMillis + 1)
        return ISO.format(Instant.ofEpochMilli(lastMillis))
    }

    internal fun reply(status: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    internal fun ok(body: JSONObject = jo("ok" to true)) = reply(200, body)

    internal fun userFor(email: String): User = users.firstOrNull { it.email == email }
        ?: User(email, if (email == norm(ownerEmail)) "owner" else "client", stamp()).also { users += it }

    private fun open(user: User): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = user
        return token
    }

    /** Sends a short text to each open socket of these users; the app only refreshes on it. */
    internal fun tell(who: Collection<User>, text: String) {
        sockets.forEach { (ws, u) -> if (u in who) ws.send(text) }
    }

    internal fun notice(user: User, title: String, text: String, ticketId: String) {
        notices += Notice(uuid(), next(), user, title, text, ticketId, stamp())
    }

    private fun noticeJson(n: Notice) =
        jo("id" to n.id, "title" to n.title, "text" to n.text, "ticketId" to n.ticketId, "createdAt" to n.createdAt, "read" to n.read)

    private fun meJson(u: User) = jo("email" to u.email, "role" to u.role, "admin" to u.admin, "owner" to (u.role == "owner"),
        "name" to u.name, "location" to u.location, "user_role" to u.role, "registered_at" to u.registeredAt)

    /** Drops a user with their sessions, push tokens and sockets. */
    private fun forget(u: User) {
        users.remove(u)
        sessions.values.removeAll { it === u }
        tokens.values.removeAll { it.user === u }
        sockets.filterValues { it === u }.keys.forEach { cut(it); sockets.remove(it) }
    }

    /**
     * Cuts a socket at once, so the app sees a failure and reconnects. A server-side WebSocket has
     * no Call, so cancel() can't be used: the socket is failed and its source closed, which ends
     * MockWebServer's reader and the connection.
     */
    private fun cut(ws: WebSocket) {
        if (ws !is RealWebSocket) return ws.cancel()
        val streams = runCatching {
            RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(ws) as RealWebSocket.Streams?
        }.getOrNull()
        ws.failWebSocket(java.io.IOException("closed by the stand-in"), null)
        runCatching { streams?.source?.close() }
    }

    private fun cookie(header: String?): String? = header?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("session=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw Fail(400, "Некорректный запрос.")
        val body = request.body.readByteArray()
        synchronized(lock) {
            val token = cookie(request.getHeader("Cookie"))
            val user = token?.let { sessions[it] }
            val segs = url.pathSegments.filter { it.isNotEmpty() }
            return when {
                segs == listOf("socket") -> socket(user)
                segs.size == 2 && segs[0] == "pay" -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><p>Оплата недоступна в тестовом окружении: платёж остаётся в ожидании.</p></body></html>")
                segs.firstOrNull() == "api" ->
                    route(Call(request.method ?: "GET", segs.drop(1), url, body, request.getHeader("Content-Type"), user, token))
                else -> throw Fail(404, "Не найдено.")
            }
        }
    }

    private fun socket(user: User?): MockResponse {
        if (user == null) return reply(401, jo("error" to "Войдите, чтобы продолжить."))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                if (user in users) sockets[webSocket] = user else cut(webSocket)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) { sockets.remove(webSocket) }
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) { sockets.remove(webSocket) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(lock) { sockets.remove(webSocket) }
            }
        })
    }

    private fun route(c: Call): MockResponse = when ("${c.method} ${c.path}") {
        "GET me" -> ok(jo("user" to c.user?.let(::meJson)))
        "POST auth/code" -> authCode(c)
        "POST auth/verify" -> authVerify(c)
        "POST auth/logout" -> { c.token?.let(sessions::remove); ok().addHeader("Set-Cookie", "session=; Path=/; Max-Age=0") }
        "POST account/delete" -> deleteAccount(c)
        "GET push/config" -> ok(jo("enabled" to pushEnabled))
        "POST push/register" -> {
            val token = str(c.json, "token").ifEmpty { throw Fail(400, "Нет токена.") }
            tokens[token] = PushToken(c.me(), str(c.json, "platform").ifEmpty { "android" }, c.token!!)
            ok()
        }
        "POST push/unregister" -> {
            val token = str(c.json, "token")
            tokens.entries.removeAll { (k, v) -> v.user === c.me() && (k == token || (token.isEmpty() && v.session == c.token)) }
            ok()
        }
        "GET profile" -> c.me().let { ok(jo("email" to it.email, "name" to it.name, "location" to it.location, "contacts" to listOf(it.email))) }
        "POST profile" -> saveProfile(c)
        "POST profile/code" -> profileCode(c)
        "POST profile/verify" -> profileVerify(c)
        "GET notifications" -> notificationList(c)
        "POST notifications/read" -> {
            val me = c.me()
            val ids = c.json.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
            notices.filter { it.user === me && (ids == null || it.id in ids) }.forEach { it.read = true }
            tell(listOf(me), "notifications")
            ok(jo("unread" to notices.count { it.user === me && !it.read }))
        }
        "GET users" -> ok(jo("users" to owner(c).let {
            users.sortedWith(compareBy({ it.role != "owner" }, { it.email }))
                .map { jo("email" to it.email, "role" to it.role, "name" to it.name, "locked" to (it.email in locked)) }
        }))
        "POST users/invite" -> invite(c)
        "POST users/role" -> changeRole(c)
        "POST users/remove" -> removeUser(c)
        "POST users/reset-login" -> {
            owner(c)
            val email = norm(str(c.json, "email"))
            locked.remove(email); failures.remove(email)
            ok()
        }
        "GET catalog" -> {
            val all = c.has("all") && c.q("all") != "0"
            if (all && !c.me().admin) throw Fail(403, "Недостаточно прав.")
            ok(jo("services" to catalog.filter { all || it.optBoolean("available") }))
        }
        "POST catalog" -> saveService(c)
        "GET analytics" -> analytics(c)
        else -> when {
            c.segs.firstOrNull() == "tickets" -> ticketRoute(c)
            c.method == "GET" && c.segs.size == 2 && c.segs[0] == "files" -> {
                val f = files[c.segs[1]]?.takeIf { f -> tickets.any { it.id == f.ticketId && visible(it, c.me()) } }
                    ?: throw Fail(404, "Файл не найден.")
                MockResponse().setHeader("Content-Type", f.type).setBody(Buffer().write(f.bytes))
            }
            else -> throw Fail(404, "Не найдено.")
        }
    }

    // --- sign-in, profile, account --------------------------------------------------------------

    private fun makeCode(email: String) {
        if (email in locked) throw Fail(429, LOCKED)
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[stand-in] code for $email: $code")
    }

    /** A wrong code counts; the fifth wrong one in a row locks the address until users/reset-login. */
    private fun checkCode(email: String, code: String) {
        if (email in locked) throw Fail(429, LOCKED)
        if (codes[email] == null || codes[email] != code.trim()) {
            val n = (failures[email] ?: 0) + 1
            failures[email] = n
            if (n >= MAX_ATTEMPTS) {
                locked += email; codes.remove(email); throw Fail(429, LOCKED)
            }
            throw Fail(400, "Неверный код. Проверьте письмо или запросите новый.")
        }
        codes.remove(email); failures.remove(email)
    }

    private fun authCode(c: Call): MockResponse {
        val email = norm(str(c.json, "email"))
        if (!validEmail(email)) throw Fail(400, "Проверьте email.")
        if (!c.json.optBoolean("consent")) throw Fail(400, "Нужно согласие на обработку персональных данных.")
        makeCode(email)
        return ok(jo("sent" to true))
    }

    private fun authVerify(c: Call): MockResponse {
        val email = norm(str(c.json, "email"))
        checkCode(email, str(c.json, "code"))
        val user = userFor(email)
        val token = open(user)
        return ok(jo("user" to meJson(user))).addHeader("Set-Cookie", "session=$token; Path=/; HttpOnly")
    }

    private fun deleteAccount(c: Call): MockResponse {
        val me = c.me()
        if (me.role == "owner") throw Fail(400, "Главный администратор не может удалить кабинет.")
        val gone = tickets.filter { it.client === me }
        tickets.removeAll(gone)
        files.values.removeAll { f -> gone.any { it.id == f.ticketId } }
        notices.removeAll { it.user === me || gone.any { t -> t.id == it.ticketId } }
        forget(me)
        tell(users.filter { it.team }, "tickets")
        return ok().addHeader("Set-Cookie", "session=; Path=/; Max-Age=0")
    }

    private fun saveProfile(c: Call): MockResponse {
        val me = c.me()
        val name = str(c.json, "name")
        val location = str(c.json, "location")
        if (name.length > 100 || location.length > 100) throw Fail(400, "Слишком длинное значение.")
        me.name = name; me.location = location
        tell(listOf(me), "profile")
        return ok(jo("user" to meJson(me)))
    }

    private fun profileCode(c: Call): MockResponse {
        val me = c.me()
        val email = norm(str(c.json, "email"))
        if (!c.json.optBoolean("consent")) throw Fail(400, "Нужно согласие на обработку персональных данных.")
        if (!validEmail(email)) throw Fail(400, "Проверьте email.")
        if (email == me.email) throw Fail(400, "Это уже ваш email.")
        if (users.any { it.email == email }) throw Fail(409, "Этот email уже занят.")
        makeCode(email)
        return ok(jo("sent" to true))
    }

    private fun profileVerify(c: Call): MockResponse {
        val me = c.me()
        val email = norm(str(c.json, "email"))
        if (users.any { it.email == email }) throw Fail(409, "Этот email уже занят.")
        checkCode(email, str(c.json, "code"))
        me.email = email
        tell(listOf(me), "profile")
        return ok(jo("user" to meJson(me)))
    }

    // --- users (owner) --------------------------------------------------------------------------

    private fun owner(c: Call): User = c.me().also { if (it.role != "owner") throw Fail(403, "Недостаточно прав.") }

    private fun target(c: Call): String =
        norm(str(c.json, "email")).also { if (!validEmail(it)) throw Fail(400, "Проверьте email.") }

    private fun invite(c: Call): MockResponse {
        val me = owner(c)
        val email = target(c)
        if (users.any { it.email == email }) throw Fail(409, "Этот пользователь уже есть.")
        userFor(email)
        println("[stand-in] invitation for $email")
        tell(listOf(me), "users")
        return ok()
    }

    /** Roles client, executor, admin. */
    private fun changeRole(c: Call): MockResponse {
        val me = owner(c)
        val email = target(c)
        val role = str(c.json, "role")
        if (role !in setOf("client", "executor", "admin")) throw Fail(400, "Неизвестная роль.")
        val u = userFor(email)
        if (u.role == "owner") throw Fail(400, "Нельзя изменить роль главного администратора.")
        u.role = role
        tell(listOf(me, u), "users")
        return ok(jo("email" to u.email, "role" to u.role))
    }

    private fun removeUser(c: Call): MockResponse {
        val me = owner(c)
        val u = users.firstOrNull { it.email == target(c) } ?: throw Fail(404, "Пользователь не найден.")
        if (u.role == "owner") throw Fail(400, "Нельзя удалить главного администратора.")
        forget(u)
        tell(listOf(me), "users")
        return ok()
    }

    // --- notifications, catalog, analytics ------------------------------------------------------

    private fun notificationList(c: Call): MockResponse {
        val me = c.me()
        val mine = notices.filter { it.user === me }.sortedByDescending { it.seq }
        val before = c.q("before")?.toLongOrNull()
        val pool = if (before == null) mine else mine.filter { it.seq < before }
        val page = pool.take(NOTICE_PAGE)
        return ok(jo("unread" to mine.count { !it.read }, "items" to page.map(::noticeJson),
            "nextCursor" to if (pool.size > page.size) page.last().seq.toString() else null))
    }

    private fun saveService(c: Call): MockResponse {
        if (!c.me().admin) throw Fail(403, "Недостаточно прав.")
        val b = c.json
        val id = str(b, "id").lowercase()
        if (!Regex("[a-z0-9][a-z0-9-]{0,39}").matches(id)) throw Fail(400, "Код услуги: латинские буквы, цифры и дефис.")
        val texts = listOf("title", "description", "scope", "exclusions", "deadline").associateWith { str(b, it) }
        if (texts.values.any { it.isEmpty() }) throw Fail(400, "Заполните все поля услуги.")
        val price = str(b, "price").replace(',', '.').replace(" ", "").toDoubleOrNull()?.takeIf { it >= 0 }
            ?: throw Fail(400, "Цена: число не меньше нуля.")
        val revision = str(b, "revision")
        val old = catalog.firstOrNull { it.getString("id") == id }
        if (old == null && revision.isNotEmpty()) throw Fail(409, "Услуга не найдена. Загрузите каталог заново.")
        if (old != null && revision.isEmpty()) throw Fail(409, "Услуга с таким кодом уже есть.")
        if (old != null && revision != old.get("revision").toString()) throw Fail(409, "Услугу уже изменили. Загрузите каталог заново.")
        val item = jo("id" to id, "title" to texts["title"], "description" to texts["description"], "scope" to texts["scope"],
            "exclusions" to texts["exclusions"], "deadline" to texts["deadline"], "price" to price,
            "revision" to (old?.optInt("revision") ?: 0) + 1, "available" to (!b.has("available") || b.optBoolean("available")))
        if (old == null) catalog += item else catalog[catalog.indexOf(old)] = item
        tell(users.filter { it.admin }, "catalog")
        return ok(jo("service" to item))
    }

    private fun analytics(c: Call): MockResponse {
        if (!c.me().admin) throw Fail(403, "Недостаточно прав.")
        fun reached(s: String) = tickets.count { s in it.reached }
        return ok(jo(
            "counts" to jo("custom" to tickets.count { it.service == null }, "fixed" to tickets.count { it.service != null }),
            "source" to jo("site" to tickets.count { it.source == "site" }, "android" to tickets.count { it.source == "android" }),
            "offered" to tickets.filter { it.offer != null }.sumOf { it.price ?: 0.0 },
            "paid" to tickets.sumOf { it.paid },
            "refunded" to tickets.sumOf { it.refunded },
            "stages" to jo("created" to tickets.size, "offer" to reached("offer_pending"), "agree" to reached("awaiting_payment"),
                "paid" to reached("paid"), "work" to reached("in_progress"), "completed" to reached("completed")),
            "failures" to tickets.count { it.paymentStatus == "failed" },
            "retries" to tickets.sumOf { it.retries }))
    }
}
