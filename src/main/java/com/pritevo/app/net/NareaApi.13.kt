package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client. All calls run on [Dispatchers.IO].
 */
class NareaApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val client: OkHttpClient = OkHttpClient(),
    private val tokenProvider: () -> String? = { DeviceTokenStore.get() },
) {
    // Unknown response fields are skipped instead of failing decoding.
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON = "application/json".toMediaType()

    /**
     * The single most goal-aligned next action for this household ("の次は、これ"), or null when none
     * fits, the endpoint answers with a non-2xx status, or the request fails.
     */
    suspend fun getSpokenAdvice(householdId: String): SpokenAdvice? =
        withContext(Dispatchers.IO) {
            // Network, I/O and decoding failures all become null here, so callers cannot tell an
            // error apart from "no advice".
            runCatching {
                val request = Request.Builder()
                    .url("$baseUrl/households/$householdId/spoken-advice")
                    .get()
                    .withDeviceToken()
                    .build()
                // The early return leaves withContext directly with null, skipping getOrNull;
                // because use is inline, the response is still closed on that path.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    // A missing body becomes "", which fails decoding and also yields null.
                    json.decodeFromString<SpokenAdviceResponse>(response.body?.string().orEmpty()).advice
                }
            }.getOrNull()
        }

    /**
     * Reports a SpokenAdvice outcome. [accepted] is null when unanswered. [notify] is only sent
     * when true. A non-2xx response throws.
     */
    suspend fun postSpokenAdviceResult(
        householdId: String,
        adviceId: String,
        weekStart: String,
        accepted: Boolean?,
        notify: Boolean = false,
        question: String? = null,
    ) {
        val path = "/households/$householdId/spoken-advice-result"
        // False is turned into null, so only a true value carries notify in the payload.
        val payload = SpokenAdviceResultBody(adviceId, weekStart, accepted, notify.takeIf { it }, question)
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // use still closes the response when this throws.
                    throw IllegalStateException("POST $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Posts [payload] as JSON and decodes the response body as [T]; a non-2xx response throws. */
    private suspend inline fun <reified B, reified T> post(path: String, payload: B): T =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()

            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("POST $path -> ${response.code}: $body")
                }
                // T is reified, so the call site's expected type picks the decoder.
                json.decodeFromString(body)
            }
        }

    /**
     * Pushes one profile section. [data] is a flat string map, serialized as JSON strings.
     * A non-2xx response throws.
     */
    suspend fun publishProfileSection(householdId: String, domain: String, data: Map<String, String>) =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/$domain"
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(json.encodeToString(ProfileSectionBody(data)).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("PUT $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }

    /** Pushes the observed wake time and its sample count into the observed_rhythm profile section. */
    suspend fun publishObservedRhythm(householdId: String, wakeMinuteOfDay: Int, sampleDays: Int) =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/observed_rhythm"
            // Values are sent as strings because the section body is a flat string map, e.g. wake
            // at 07:30 becomes "450".
            val data = mapOf("wake_minute" to wakeMinuteOfDay.toString(), "sample_days" to sampleDays.toString())
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(json.encodeToString(ProfileSectionBody(data)).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("PUT $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
}
