package com.pritevo.app.net

import com.pritevo.app.shield.pack.PackTooLargeException
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the shield and AI endpoints. Requests carry the device token.
 */
class NareaApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val JSON: MediaType,
) {

    /**
     * Downloads a shared shield pack. Returns null on 204 (no pack), throws
     * [ShieldPackHttpException] on other failures and [PackTooLargeException]
     * once the declared or streamed size exceeds [cap].
     */
    internal fun getSharedPackBytes(relativePath: String, cap: Long, timeoutMs: Long): ByteArray? {
        // Blocks the calling thread. Unlike the other calls here it does not switch to
        // Dispatchers.IO itself.
        val url = "$baseUrl/shield/shared-pack/$relativePath"
        // newBuilder() shares the pool and settings of the main client, but the call timeout
        // applies only to this download.
        val call = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        return call.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { response ->
            if (response.code == 204) return@use null
            if (!response.isSuccessful) throw ShieldPackHttpException(response.code)
            val body = response.body ?: throw ShieldPackHttpException(response.code)
            // contentLength() is -1 when the server sends no length, so this early check passes
            // and only the streaming check below can reject the pack.
            if (body.contentLength() > cap) throw PackTooLargeException()
            val stream = ByteArrayOutputStream()
            // The size is checked only after each write, so the buffer can hold up to cap + 32768
            // bytes just before the throw.
            val buffer = ByteArray(32768)
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                    // The content length may be missing or wrong, so the cap is checked while streaming too.
                    if (stream.size() > cap) throw PackTooLargeException()
                }
            }
            stream.toByteArray()
        }
    }

    suspend fun postShieldPackShadow(bodyJson: String): Int =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/shield/pack/shadow"
            val req = Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // Returns the status code whatever it is and never throws on a non-2xx reply. The body
            // is discarded.
            client.newCall(req).execute().use { it.code }
        }

    suspend fun checkUrlPrefixes(prefixes: List<String>): UrlCheckResponse {
        val path = "/shield/url-check"
        val payload = UrlCheckBody(prefixes)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(UrlCheckBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: $body")
                }
                // On a 2xx reply with an empty body, decoding throws.
                json.decodeFromString(UrlCheckResponse.serializer(), body)
            }
        }
    }

    /**
     * Confirm one stored memory.
     */
    suspend fun confirmMemory(userId: String, memoryId: String) {
        val path = "/ai/memory/$memoryId/confirm"
        val payload = ConfirmMemoryBody(userId)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(ConfirmMemoryBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

    /**
     * Answer-quality feedback. Throws on a non-2xx response.
     */
    suspend fun recordFeedback(rating: String, messageText: String? = null) {
        val path = "/ai/feedback"
        val payload = FeedbackBody(rating, messageText)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(FeedbackBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

    /** Load stored preferences. */
    suspend fun getPreferences(userId: String): UserPreferences {
        return withContext(Dispatchers.IO) {
            // Form encoding, so a space becomes "+". For example, "a b" is sent as userId=a+b.
            val encoded = URLEncoder.encode(userId, "UTF-8")
            val url = "$baseUrl/ai/preferences?userId=$encoded"
            val req = Request.Builder().url(url).get().withDeviceToken().build()
            client.newCall(req).execute().use { response ->
                val b = response.body?.string().orEmpty()
                // The server's error text is put into the exception message.
                if (!response.isSuccessful) {
                    error("GET /ai/preferences -> ${response.code}: $b")
                }
                json.decodeFromString(PreferencesResponse.serializer(), b).preferences
            }
        }
    }

    /**
     * Apply one preference update.
     */
    suspend fun updatePreferences(userId: String, preferences: UserPreferences) {
        val path = "/ai/preferences"
        val payload = UpdatePreferencesBody(userId, preferences)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(UpdatePreferencesBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

}
