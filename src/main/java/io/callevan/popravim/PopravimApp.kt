/*
 * Creates the shared Api and a background scope, and registers the notification channel at
 * startup. registerPush must run from a coroutine once a session exists. forgetPush turns off
 * auto-init, deletes the token and clears shown notifications.
 */
package io.callevan.popravim

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.tasks.await

class PopravimApp : Application() {
    /**
     * Set in onCreate; reading it before that throws.
     */
    lateinit var api: Api

    /**
     * SupervisorJob lets one failed child fail without cancelling the others; work runs on the IO
     * pool.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    override fun onCreate() {
        super.onCreate()
        api = Api(this)
        // Runs on every launch; creating a channel whose id already exists keeps the user's
        // settings.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("tickets", "Изменения по заявкам", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Registers the FCM token when signed in, notifications are allowed and the server enables push. */
    suspend fun registerPush() {
        // Local checks come before any network call, so a missing session or permission costs no
        // request.
        if (api.store.read() == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        // Exceptions from these calls and from token retrieval reach the caller.
        val config = api.call("push/config")
        if (!config.optBoolean("enabled")) return
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // Auto-init is switched on before the token is requested.
        val token = FirebaseMessaging.getInstance().token.await()
        api.call("push/register", obj("token" to token, "platform" to "android"))
    }

    fun forgetPush() {
        // Any Firebase error is swallowed, so the notifications below are still cleared.
        runCatching {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            FirebaseMessaging.getInstance().deleteToken()
        }
        // Removes this app's notifications that are already shown.
        NotificationManagerCompat.from(this).cancelAll()
    }
}
