/*
 * The app's HTTP client, and helpers that read a JSONObject without nulls and build one that keeps
 * null values. Every request carries the session cookie the server handed out; it is kept in
 * SharedPreferences until logout or a 401 clears it.
 */
package io.callevan.popravim

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Calls `${base}/api/<path>`; a non-2xx answer throws ApiFailure with the server's error text. */
class Api(context: Context, val base: String = BuildConfig.BASE_URL) {
    val store = SessionStore(context.getSharedPreferences("session", Context.MODE_PRIVATE))

    /** Shared by the calls, the socket and image previews, so all of them send the session. */
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request().newBuilder()
        store.read()?.let { request.header("Cookie", "session=$it") }
        chain.proceed(request.build()).also { response ->
            response.headers("Set-Cookie").firstOrNull { it.startsWith("session=") }
                ?.let { store.save(it.substringAfter('=').substringBefore(';')) }
        }
    }.build()

    /** GET without a body, POST with one. */
    suspend fun call(path: String, body: JSONObject? = null): JSONObject =
        send(Request.Builder().url("$base/api/$path").apply {
            if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build())

    /** POSTs the fields as form parts and each attachment as a "files" part. */
    suspend fun multipart(path: String, fields: Map<String, String>, files: List<Attachment>): JSONObject {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (key, value) -> form.addFormDataPart(key, value) }
        files.forEach {
            form.addFormDataPart("files", it.name, Base64.decode(it.base64, Base64.NO_WRAP).toRequestBody(it.mime.toMediaType()))
        }
        return send(Request.Builder().url("$base/api/$path").post(form.build()).build())
    }

    suspend fun deleteAccount() = call("account/delete", obj())

    private suspend fun send(request: Request) = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val answer = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                throw ApiFailure(response.code, answer.s("error").ifBlank { "Ошибка сервера (${response.code})" })
            }
            answer
        }
    }
}

/** The session cookie's value, or null when signed out. */
class SessionStore(private val prefs: SharedPreferences) {
    fun read(): String? = prefs.getString("session", null)?.takeIf { it.isNotEmpty() }
    fun save(value: String) = prefs.edit().putString("session", value).apply()
    fun clear() = prefs.edit().clear().apply()
}

/**
 * A missing key and an explicit JSON null both give "", not the text "null".
 */
fun JSONObject.s(key: String) = if (isNull(key)) "" else optString(key, "")

/**
 * Skips entries that are not objects and gives an empty list when the key is missing.
 */
fun JSONObject.arr(key: String) =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

/** JSONObject.put drops a key whose value is null, so nulls are written as JSONObject.NULL. */
fun obj(vararg entries: Pair<String, Any?>) =
    JSONObject().apply { entries.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

/** Top-level forms of the two readers; the JVM names keep them apart from the extensions. */
@JvmName("string")
fun s(obj: JSONObject, key: String) = obj.s(key)

@JvmName("objects")
fun arr(obj: JSONObject, key: String) = obj.arr(key)
