/*
 * Shared set-up of the app's tests: a fresh stand-in server per test, the app's Api pointed at it
 * before MainActivity starts, and waits that let the real network threads and the paused main
 * looper's clock both move on.
 */
package io.callevan.popravim

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.callevan.popravim.stub.StandIn
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = StandIn().also { it.start() }
    val app: PopravimApp = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    /** Starts MainActivity against the stand-in, signed in as email when given. */
    fun launch(email: String? = null, intent: Intent? = null) {
        // The lifecycle library keeps its first factory, and with it an earlier test's
        // application, in a static.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        app.api = Api(app, server.url)
        email?.let { app.api.store.save(server.session(it)) }
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    val vm: AppModel
        get() {
            lateinit var model: AppModel
            scenario.onActivity { model = ViewModelProvider(it)[AppModel::class.java] }
            return model
        }

    /** Waits up to ten seconds of real time, moving the main looper's clock on meanwhile. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Calls the stand-in as another device would, signed in as email when given; gives the answer's text. */
    fun http(path: String, body: RequestBody? = null, email: String? = null): String = OkHttpClient().newCall(Request.Builder()
        .url("${server.url}/api/$path").apply { email?.let { header("Cookie", "session=${server.session(it)}") } }
        .apply { body?.let { post(it) } }.build()).execute().use { it.body!!.string() }

    fun json(body: JSONObject) = body.toString().toRequestBody("application/json".toMediaType())

    fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String) = waitFor(text) { shown(text) }

    fun node(text: String): SemanticsNodeInteraction {
        waitText(text)
        return compose.onAllNodes(hasText(text, substring = true))[0]
    }

    /** Waits out any running action first: buttons are off while the model is busy. */
    fun click(text: String) {
        waitFor("not busy") { !vm.busy }
        node(text).apply { runCatching { performScrollTo() } }.performClick()
        waitFor { !vm.busy }
    }

    fun type(label: String, value: String) {
        node(label).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    }
}
