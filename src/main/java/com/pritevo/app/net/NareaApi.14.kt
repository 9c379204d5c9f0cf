package com.pritevo.app.net

import com.pritevo.app.BuildConfig
import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.voicemessage.VoiceMessagesResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(
    baseUrl: String = BuildConfig.NAREA_BASE_URL,
    client: OkHttpClient? = null,
) {
    private val baseUrl = baseUrl.trimEnd('/')
    /**
     * An injected client is used unchanged, so it gets neither these timeouts nor the ngrok
     * header.
     */
    private val client = client ?: OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("ngrok-skip-browser-warning", "1")
                .build()
            chain.proceed(req)
        }
        .build()
    /**
     * Unknown response fields are ignored, null properties are left out of request bodies, and
     * default values are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val JSON = "application/json".toMediaType()

    suspend fun voiceMessages(householdId: String): VoiceMessagesResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/voice-messages"
        // execute() blocks the calling thread, which is why the call runs on Dispatchers.IO.
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The body is read before the status check so the thrown message carries the server's
            // reply.
            if (!resp.isSuccessful) error("GET .../voice-messages -> ${resp.code}: $body")
            json.decodeFromString<VoiceMessagesResponse>(body)
        }
    }

    suspend fun downloadVoiceMessage(householdId: String, id: String): ByteArray? = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/voice-messages/$id/audio"
        // Any failure, including a non-2xx status or a missing body, yields null instead of an
        // exception.
        runCatching {
            client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** PUTs [body] as JSON to [path]; throws on a non-2xx response. */
    private suspend inline fun <reified B> putUnit(path: String, body: B) = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .put(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("PUT $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
            }
        }
        // Returning Unit explicitly keeps the result type Unit rather than whatever use()
        // produced.
        Unit
    }

    /** POSTs health data only when health consent is granted; otherwise does nothing. */
    private suspend inline fun <reified B> healthPostUnit(path: String, body: B) {
        // Without consent the call returns silently, and the caller cannot tell it was skipped.
        if (!HealthConsentGate.allowed()) return
        postUnit(path, body)
    }

    /** POST that returns the HTTP status and raw body instead of throwing on a non-2xx response. */
    private suspend inline fun <reified B> postForStatus(path: String, body: B): HttpStatus = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .post(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            HttpStatus(resp.code, resp.body?.string().orEmpty())
        }
    }

    private suspend inline fun <reified B> postUnit(path: String, body: B) = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .post(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
        }
        Unit
    }

    private inline fun <reified B> request(path: String, body: B): Request =
        Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(body).toRequestBody(JSON))
            .withDeviceToken()
            .build()
}
