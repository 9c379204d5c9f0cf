package com.pritevo.app.net

import com.pritevo.app.reminder.ReminderStatsBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Optional fields default to null so callers can report only active and channels.
 */
@Serializable
private data class ShieldStatusBody(
    val active: Boolean,
    val channels: List<String>,
    val lastSeenAt: Long? = null,
    val protections: Map<String, String>? = null,
    val offCause: Map<String, String>? = null,
    val checkedAt: Long? = null,
)

@Serializable
private data class VoiceStatusBody(val hasVoiceprint: Boolean, val check: String)

@Serializable
private data class PushTokenBody(val memberId: String, val token: String)

/**
 * Encodes to "{}", so the remove and disconnect calls still send a JSON object body.
 */
@Serializable
private class EmptyBody

class NareaApi(private val baseUrl: String) {

    /**
     * One client per NareaApi instance, so all its calls share one connection pool.
     */
    private val client = OkHttpClient()
    /**
     * encodeDefaults makes the null defaults in ShieldStatusBody go out as explicit nulls rather
     * than being omitted. ignoreUnknownKeys and isLenient only affect decoding, which this class
     * never does.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** POST /households/{hh}/push-tokens — register this device's FCM token for the member. */
    suspend fun registerPushToken(householdId: String, memberId: String, fcmToken: String): Unit =
        post("/households/$householdId/push-tokens",
            PushTokenBody(memberId, fcmToken), PushTokenBody.serializer())

    /** POST /households/{hh}/members/{m}/remove — removes a member from the household. */
    suspend fun removeMember(householdId: String, memberId: String): Unit =
        post("/households/$householdId/members/$memberId/remove",
            EmptyBody(), EmptyBody.serializer())

    /** POST /households/{hh}/disconnect — disconnects the household. */
    suspend fun disconnectHousehold(householdId: String): Unit =
        post("/households/$householdId/disconnect", EmptyBody(), EmptyBody.serializer())

    /**
     * POST /households/{hh}/shield-status — reports whether the shield is active and which
     * [channels] are open, with the optional [lastSeenAt] time, per-protection states
     * ([protections]), off causes ([offCause]) and the time of the check ([checkedAt]).
     */
    suspend fun reportShieldStatus(
        householdId: String,
        active: Boolean,
        channels: List<String>,
        lastSeenAt: Long? = null,
        protections: Map<String, String>? = null,
        offCause: Map<String, String>? = null,
        checkedAt: Long? = null,
    ): Unit =
        post("/households/$householdId/shield-status",
            ShieldStatusBody(active, channels, lastSeenAt, protections, offCause, checkedAt),
            ShieldStatusBody.serializer())

    /** POST /households/{hh}/voice-status — reports whether the member has a voiceprint and the result of its check. */
    suspend fun reportVoiceStatus(householdId: String, hasVoiceprint: Boolean, check: String): Unit =
        post("/households/$householdId/voice-status",
            VoiceStatusBody(hasVoiceprint, check), VoiceStatusBody.serializer())

    /** POST /households/{hh}/reminder-stats — uploads the device-side reminder statistics. */
    suspend fun reportReminderStats(householdId: String, body: ReminderStatsBody): Unit =
        post("/households/$householdId/reminder-stats", body, ReminderStatsBody.serializer())

    // Posts the body as JSON on the IO dispatcher; a non-successful response throws with its code and body.
    private suspend fun <T> post(path: String, body: T, ser: kotlinx.serialization.SerializationStrategy<T>) = withContext(Dispatchers.IO) {
        val content = json.encodeToString(ser, body).toRequestBody(JSON)
        // Plain concatenation, so baseUrl should not end with a slash, or the URL gets "//".
        val req = Request.Builder()
            .url(baseUrl + path)
            .post(content)
            .withDeviceToken()
            .build()
        // execute() blocks, which is why post runs on Dispatchers.IO. use closes the response on
        // both paths. A successful response body is never read.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
        }
    }

}
