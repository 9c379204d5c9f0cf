package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.debuglog.ConversationLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(baseUrl: String) {
    /**
     * Trailing slashes are stripped because every path starts with "/", so "api/" plus
     * "/households/..." joins as "api/households/..." with a single slash.
     */
    private val baseUrl: String = baseUrl.trimEnd('/')
    private val client: OkHttpClient = OkHttpClient()
    /**
     * Unknown keys in responses are ignored, so extra backend fields do not make decoding fail.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    // Sends one guided turn for the given goal and returns the companion's reply.
    suspend fun guidedTurn(
        householdId: String,
        goal: String,
        history: List<GuidedTurnMessage>,
        profile: Map<String, String>,
        companionName: String,
    ): GuidedTurnResponse =
        post("/companion/guided-turn", GuidedTurnBody(householdId, goal, history, profile, companionName))

    // Presumed gender for a given name, as reported by the backend; "unknown" if the call fails.
    suspend fun nameGender(name: String, language: String): String =
        runCatching {
            // Any failure inside this block, whether a network, HTTP or decoding error, yields
            // "unknown" instead of throwing.
            post<NameGenderBody, NameGenderResponse>("/companion/name-gender", NameGenderBody(name, language)).gender
        }.getOrDefault("unknown")

    // Sync detected activity events to the backend. Sends nothing unless health
    // consent has been granted.
    suspend fun syncActivityEvents(householdId: String, events: List<ActivityEventWire>) {
        val path = "/households/$householdId/activity-events"
        val payload = ActivityEventsSyncBody(events)
        // Without consent this returns quietly with no request and no exception, so the caller
        // cannot tell a skipped sync from a successful one.
        if (!HealthConsentGate.allowed()) return
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    // Throws IllegalStateException with path, status and body text. A missing body
                    // becomes "".
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }

    // Reports the outcome of a proactive check to the backend; throws if the
    // request fails.
    suspend fun postProactiveCheckResult(
        householdId: String,
        triggerId: String,
        checkType: String,
        subject: String,
        question: String,
        transcript: String,
        companionReply: String,
        timestamp: Long,
    ) {
        val path = "/households/$householdId/proactive-check-result"
        val payload = ProactiveCheckResultBody(triggerId, checkType, subject, question, transcript, companionReply, timestamp)
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }

    // Send a batch of companion conversation-log entries to the backend,
    // tagged as coming from a debug build.
    suspend fun postConversationLog(householdId: String, versionCode: Int, entries: List<ConversationLog.Entry>) {
        val path = "/households/$householdId/conversation-log"
        val wire = entries.map {
            ConversationLogWire(it.at, it.conversationId, it.source, it.speaker, it.text, it.verdict)
        }
        // The source tag is always "debug" whatever the build. An empty list still sends a request
        // with no entries.
        val payload = ConversationLogBody("debug", versionCode, wire)
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }

}
