/*
 * Holds all screen state for the app and keeps it in step with the server through api.call. Nearly
 * all work runs through action, which lets one coroutine run at a time via busy and turns
 * exceptions into the error text; the navigation methods change route and then queue a refresh
 * through it. refresh reloads only the current route's data and drops results if the route changed
 * meanwhile. A WebSocket, open only while in the foreground and signed in, feeds a conflated
 * channel whose consumer in init calls refresh, and retry reopens the socket after a pause. expire
 * wipes all of this on logout or on any 401.
 */
package io.callevan.popravim

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

// All UI state + server sync. Views stay dumb: they call these actions and
// render this state.
class AppModel(app: Application) : AndroidViewModel(app) {
    /**
     * Taken from the application object, so every model shares one client, base URL and store.
     */
    val api = (app as PopravimApp).api

    /** The application, for content resolver work that outlives a screen. */
    val appContext: Application get() = getApplication()

    // null until /me answers with a signed-in user
    var user by mutableStateOf<JSONObject?>(null)
    var ready by mutableStateOf(false)
    var busy by mutableStateOf(false)      // serializes all actions
    var error by mutableStateOf("")
    var info by mutableStateOf("")

    // Single-activity navigation: route + manual back history.
    // go() pushes the current route; back() pops (or lands on the app's home
    // tab); tab() switches to a root route and clears history.
    var route by mutableStateOf("home")
    /**
     * Earlier routes, newest last; back pops from the end.
     */
    val stack = mutableStateListOf<String>()

    var tickets by mutableStateOf(listOf<JSONObject>())
    var ticketsCursor by mutableStateOf("")
    /**
     * Extra query parameters that ticketQuery appends for admins only.
     */
    val criteria = mutableStateMapOf<String, String>()
    var filter by mutableStateOf("all")

    var detail by mutableStateOf<JSONObject?>(null)
    var access by mutableStateOf<JSONObject?>(null)
    val chatDrafts = mutableStateMapOf<String, ChatDraft>()
    val conditionsDrafts = mutableStateMapOf<String, ConditionsDraft>()
    val accessDrafts = mutableStateMapOf<String, AccessDraft>()

    var notifications by mutableStateOf(listOf<JSONObject>())
    var notificationsCursor by mutableStateOf("")
    var unread by mutableIntStateOf(0)
    var users by mutableStateOf(listOf<JSONObject>())

    var online by mutableStateOf(false)
    var pushReady by mutableStateOf(false)

    // True while the app is in the foreground.
    private var foreground = false
    private var socket: WebSocket? = null
    private var reconnect: Job? = null

    /**
     * These flags are derived from user on every read and are false or empty while signed out;
     * team is true for any admin, even without the executor role.
     */
    val admin get() = user?.optBoolean("admin") == true
    val team get() = admin || user?.let { s(it, "role") } == "executor"
    val owner get() = user?.optBoolean("owner") == true
    val email get() = user?.let { s(it, "email") } ?: ""

    // CONFLATED: a burst of changes collapses into one pending refresh.
    private val changes = Channel<Unit>(Channel.CONFLATED)

    init {
        viewModelScope.launch {
            // Each pass waits 150 ms and then refreshes; signals sent during the wait or the
            // refresh fold into at most one further pass, because the channel holds a single
            // pending item.
            for (change in changes) {
                delay(150) // coalesce bursts into one refresh
                try {
                    refresh()
                } catch (e: Throwable) {
                    // a background refresh failure never surfaces an error
                    online = false
                    // A 401 from the background loop ends the session just as one from an action
                    // does.
                    if (e is ApiFailure && e.status == 401) expire()
                }
            }
        }
        // Boot: check auth first, push config after.
        action {
            val me = api.call("me")
            val authed = me.optJSONObject("user")
            user = authed
            // With no user the route stays "home", and only push config is fetched.
            ready = true
            if (authed != null) {
                route = "tickets"
                refresh()
                connect()
            }
            // This runs for signed-out users too; a failure here reaches error through action.
            pushReady = api.call("push/config").optBoolean("enabled")
        }
    }

    // --- API helpers ----------------------------------------------------

    fun ticketQuery(): String {
        // Example: filter "open" with admin criteria {"city": "X", "q": ""} gives
        // "filter=open&city=X" once encode is applied, because the blank value is skipped.
        val parts = mutableListOf("filter=${encode(filter)}")
        if (admin) {
            criteria.forEach { (key, value) ->
                if (value.isNotBlank()) parts.add("$key=${encode(value)}")
            }
        }
        return parts.joinToString("&")
    }

    suspend fun reloadAccess(id: String, reset: Boolean = false) {
        val result = api.call("tickets/$id/accesses")
        // The draft is discarded only after the fetch succeeds, so a failed reload keeps it.
        if (reset) accessDrafts.remove(id)
        access = result
    }

    // Each sender below posts, then reloads what it changed, as AccessesSaveSuspend does.
    suspend fun postMessage(id: String, text: String, files: List<Attachment>, messageId: String): Boolean {
        val message = api.multipart("tickets/$id/messages", mapOf("text" to text, "messageId" to messageId), files)
        refresh()
        return s(message, "id").isNotEmpty()
    }

    /** Opens the confirmation page the server gives for this payment. */
    suspend fun createPayment(id: String, t: JSONObject, mode: String, context: Context) {
        val payment = api.call("tickets/$id/payment", obj("mode" to mode, "version" to s(t, "updatedAt")))
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s(payment, "url"))))
        refresh()
    }

    suspend fun changeConditions(id: String, action: String, version: String, offer: JSONObject?, fields: Map<String, String>) {
        api.call("tickets/$id/conditions", obj("action" to action, "version" to version, "offerVersion" to offer?.let { s(it, "version") }, "fields" to JSONObject(fields)))
        refresh()
    }

    suspend fun sendAccessRequest(id: String, revision: String, purpose: String, rows: List<AccessItem>) {
        val items = JSONArray(rows.map { obj("id" to it.id, "label" to it.label, "hint" to it.hint) })
        api.call("tickets/$id/accesses/request", obj("revision" to revision, "purpose" to purpose, "items" to items))
        reloadAccess(id, true)
        refresh()
    }

    suspend fun sendAccessAnswer(id: String, revision: String, values: Map<String, String?>) {
        api.call("tickets/$id/accesses/answer", obj("revision" to revision, "values" to obj(*values.toList().toTypedArray())))
        reloadAccess(id, true)
        refresh()
    }

    /** Downloads a stored file into the document the user picked. */
    suspend fun saveAttachment(file: JSONObject, target: Uri) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${api.base}/api/files/${s(file, "id")}").build()
        api.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, "Файл не скачан")
            appContext.contentResolver.openOutputStream(target)!!.use { response.body!!.byteStream().copyTo(it) }
        }
    }

    /** Runs block as an action and tells the user done or failed; a 401 still ends the session. */
    fun perform(done: String, failed: String, block: suspend AppModel.() -> Unit) = action {
        info = try {
            block()
            done
        } catch (e: ApiFailure) {
            if (e.status == 401) throw e
            failed
        }
    }

    suspend fun invite(email: String) {
        api.call("users/invite", obj("email" to email))
        refresh()
    }

    fun removeUser(user: JSONObject) = action {
        api.call("users/remove", obj("email" to s(user, "email")))
        refresh()
    }

    // --- single-flight action runner -------------------------------------

    fun action(block: suspend () -> Unit) {
        // A call made while another action is running is dropped, not queued.
        if (busy) return
        busy = true
        error = ""
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e // never swallow cancellation
            } catch (e: Exception) {
                // Only ApiFailure and IllegalArgumentException messages reach the user; any other
                // exception shows a fixed connection message.
                error = when (e) {
                    is ApiFailure, is IllegalArgumentException -> e.message.orEmpty()
                    else -> "Нет связи с сервером. Проверьте интернет и повторите действие."
                }
                if (e is ApiFailure && e.status == 401) expire()
            } finally {
                busy = false
                // A failed boot still ends the loading state.
                ready = true
            }
        }
    }

    fun go(next: String) {
        // Going to the current route does nothing, so no duplicate history entry or reload is
        // made.
        if (next == route) return
        stack.add(route)
        route = next
        error = ""
        // Per-screen data is cleared so the new screen never shows the previous ticket.
        access = null
        detail = null
        loadRoute()
    }

    fun back() {
        // With empty history, signed-in users land on "tickets" and others on "home".
        route = if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        else if (user != null) "tickets" else "home"
        access = null
        detail = null
        error = ""
        loadRoute()
    }

    fun tab(next: String) { // switches to a root route; resets history
        stack.clear()
        route = next
        access = null
        detail = null
        error = ""
        loadRoute()
    }

    private fun loadRoute() {
        // Wait out any in-flight single-flight action so the newly navigated
        // screen can't be clobbered by it landing after our refresh.
        viewModelScope.launch {
            // Polls every 50 ms until the running action finishes.
            while (busy) delay(50)
            action { refresh() }
        }
    }

    // --- session / sync loop --------------------------------------------

    // Loads the signed-in user and starts syncing.
    suspend fun signedIn() {
        val me = api.call("me")
        user = me.optJSONObject("user")
        // Earlier history is dropped, so back cannot return to the sign-in screens.
        stack.clear()
        route = "tickets"
        refresh()
        connect()
        pushReady = api.call("push/config").optBoolean("enabled")
    }

    // Reloads the data of the route that was current when it started; the
    // results are only applied while that route is still shown.
    suspend fun refresh() {
        if (user == null) return
        // The route is captured before the first suspension, because the user may navigate while
        // requests are in flight.
        val current = route
        val state = api.call("notifications")
        unread = state.optInt("unread")
        // The unread count always updates, but items are replaced only if the notifications screen
        // is showing when the response arrives.
        if (route == "notifications") {
            notifications = arr(state, "items")
            notificationsCursor = s(state, "nextCursor")
        }
        if (current == "tickets") {
            val result = api.call("tickets?${ticketQuery()}")
            if (route == current) {
                tickets = arr(result, "tickets")
                ticketsCursor = s(result, "nextCursor")
            }
        } else if (current.startsWith("ticket/")) {
            // "ticket/42" gives id "42".
            val id = current.substringAfter('/')
            val result = api.call("tickets/$id")
            if (route == current) {
                // Known messages [a, b] plus fetched [b', c] keep the last copy per id, which is
                // b', and are then sorted by the createdAt string. This keeps older pages loaded
                // by moreMessages.
                val known = detail?.let { arr(it, "messages") } ?: emptyList()
                val merged = (known + arr(result, "messages"))
                    .associateBy { s(it, "id") }
                    .values.sortedBy { s(it, "createdAt") }
                result.put("messages", JSONArray(merged))
                detail = result
            }
        } else if (current == "users" && owner) {
            // Only the owner loads users.
            users = arr(api.call("users"), "users")
        }
    }

    fun moreTickets() = action {
        val result = api.call("tickets?${ticketQuery()}&before=${encode(ticketsCursor)}")
        // distinctBy keeps the first copy, so a ticket that shifted onto the next page is not
        // shown twice.
        tickets = (tickets + arr(result, "tickets")).distinctBy { s(it, "id") }
        ticketsCursor = s(result, "nextCursor")
    }

    fun moreNotifications() = action {
        val result = api.call("notifications?before=${encode(notificationsCursor)}")
        notifications = (notifications + arr(result, "items")).distinctBy { s(it, "id") }
        notificationsCursor = s(result, "nextCursor")
    }

    fun moreMessages(id: String) = action {
        val result = api.call("tickets/$id?before=${encode(detail?.let { s(it, "nextCursor") } ?: "")}")
        // detail is rebuilt from its JSON text into a new instance, so assigning it registers as a
        // state change.
        detail = JSONObject(detail.toString()).also {
            // The fetched older page goes first, so on a duplicate id the fetched copy wins.
            val merged = (arr(result, "messages") + arr(detail!!, "messages")).distinctBy { m -> s(m, "id") }
            it.put("messages", JSONArray(merged))
            it.put("nextCursor", result.opt("nextCursor"))
        }
    }

    // Marks the detail's unread entries of the given kinds as read; message
    // entries only when visibleMessages is null or contains their source.
    fun read(id: String, kinds: Set<String>, visibleMessages: Set<String>? = null) {
        // Example: kinds {"message"} with visibleMessages {"m1"} keeps a message entry whose
        // sourceId is m1 and skips one from m2.
        val ids = detail?.let { arr(it, "unread") }
            ?.filter {
                s(it, "kind") in kinds &&
                    (s(it, "kind") != "message" || visibleMessages == null || s(it, "sourceId") in visibleMessages)
            }
            ?.map { s(it, "id") }
            .orEmpty()
        // Nothing is marked read while the app is in the background.
        if (ids.isEmpty() || !foreground) return
        // Failures are ignored; the unread list in detail is not edited here and changes only when
        // the next refresh reloads the ticket.
        viewModelScope.launch { runCatching { api.call("tickets/$id/read", obj("ids" to JSONArray(ids))) } }
    }

    // --- foreground / realtime ------------------------------------------

    fun foreground(value: Boolean) {
        foreground = value
        if (value && user != null) {
            // Wakes the sync loop to catch up on anything missed while in the background.
            changes.trySend(Unit)
            connect()
            // Re-register push; failures are ignored.
            viewModelScope.launch {
                runCatching { getApplication<PopravimApp>().registerPush() }
            }
        } else if (!value) {
            reconnect?.cancel()
            // socket is nulled right after cancel, so the retry that the cancel triggers sees a
            // different socket and does not schedule a reconnect.
            socket?.cancel()
            socket = null
            online = false
            access = null
            accessDrafts.clear() // access drafts never outlive foreground
        }
    }

    fun connect() {
        // At most one socket exists at a time, and only while in the foreground and signed in.
        if (!foreground || user == null || socket != null) return
        val request = Request.Builder()
            .url("${api.base.replaceFirst("http", "ws")}/socket")
            .header("Origin", api.base)
            .build()
        socket = api.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Listener callbacks run on OkHttp threads, so state writes are moved onto
                // viewModelScope.
                viewModelScope.launch {
                    online = true
                    changes.trySend(Unit) // catch up on changes missed while offline
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // The message text is ignored; any message only triggers a refresh.
                changes.trySend(Unit)
            }

            // Answering the server's close frame lets the close finish, so onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) = retry(ws)

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) = retry(ws)
        })
    }

    private fun retry(ws: WebSocket) {
        viewModelScope.launch {
            if (socket !== ws) return@launch // superseded by a newer connection
            // Clearing socket lets connect open a new one.
            socket = null
            online = false
            reconnect?.cancel()
            if (foreground && user != null) {
                reconnect = viewModelScope.launch {
                    // A 2.5 s pause between reconnect attempts; a reconnect that fails again comes
                    // back through retry.
                    delay(2500)
                    connect()
                }
            }
        }
    }

    // --- logout -----------------------------------------------------------

    suspend fun logout() {
        try {
            api.call("push/unregister", obj())
        } catch (e: Throwable) {
            expire() // a failed unregister still ends the local session
            throw e
        }
        try {
            // expire runs even if the server logout fails, and that failure is rethrown to the
            // caller.
            api.call("auth/logout", obj())
        } finally {
            expire()
        }
    }

    // Local teardown: runs after an explicit logout or on any 401.
    fun expire() {
        // Every piece of user-bound state returns to its initial value, drafts included, and the
        // route becomes "login" rather than "home".
        api.store.clear()
        socket?.cancel()
        socket = null
        reconnect?.cancel()
        user = null
        route = "login"
        stack.clear()
        tickets = emptyList()
        detail = null
        access = null
        notifications = emptyList()
        users = emptyList()
        criteria.clear()
        filter = "all"
        chatDrafts.clear()
        conditionsDrafts.clear()
        accessDrafts.clear()
        unread = 0
        online = false
        getApplication<PopravimApp>().forgetPush()
    }

    override fun onCleared() {
        // Only the socket and reconnect need explicit cancelling here; coroutines in
        // viewModelScope end along with the model.
        socket?.cancel()
        reconnect?.cancel()
    }
}
