package com.pritevo.app.companion

import android.content.Context
import com.pritevo.app.agenda.AgendaRepository
import com.pritevo.app.medication.Medication
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.net.AppInfoInterceptor
import java.io.IOException
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CloudCompanionEngine(
    private val nameProvider: () -> String,
    private val agenda: AgendaRepository,
    private val userIdProvider: () -> String? = { null },
    private val householdIdProvider: () -> String? = { null },
    private val baseUrl: String = "https://companion-backend.example/api",
    private val zone: ZoneId = ZoneId.of("Europe/Amsterdam"),
    private val context: Context? = null,
    private val onAlarmScheduled: ((id: String, targetAtMillis: Long, isDaily: Boolean) -> String?)? = null,
    private val memoryContextProvider: suspend () -> MemoryContext = { MemoryContext.EMPTY },
    private val medicationsProvider: suspend () -> List<Medication> = { emptyList() },
) : CompanionEngine {

    // The read timeout is the idle limit between reads, so a stream that sends no bytes, not even
    // heartbeats, for 60 seconds fails.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Unknown keys are ignored so extra fields from the backend don't break decoding, and defaults
    // are encoded so every request field is always sent.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val JSON: MediaType = "application/json".toMediaType()

    var conversationMode: Boolean = false

    override suspend fun reply(turn: CompanionTurn, isStale: () -> Boolean): CompanionReply =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/companion/chat")
                .post(buildRequestBody(turn))
                .build()
            val out = executeCall(client.newCall(req))
            processChatResponse(out, isStale, turn.userText, recentHostLines(turn))
        }

    override suspend fun replyStreaming(
        turn: CompanionTurn,
        onReplyDelta: (String) -> Unit,
        isStale: () -> Boolean,
    ): CompanionReply = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/companion/chat?stream=1")
            .post(buildRequestBody(turn))
            .build()
        val out = executeStreamingCall(client.newCall(req), onReplyDelta)
        processChatResponse(out, isStale, turn.userText, recentHostLines(turn))
    }

    /** Kotlin-coroutines bridge over OkHttp's callback API. */
    private suspend fun executeCall(call: Call): ChatResponse = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }    // coroutine cancelled → abort the HTTP call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Every resume is guarded because cancellation, or an earlier resume, may already
                // have completed the continuation, and resuming it twice throws.
                if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val raw = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(
                            IllegalStateException("HTTP ${r.code}: ${raw.take(120)}")))
                        return
                    }
                    runCatching { json.decodeFromString<ChatResponse>(raw) }
                        .onSuccess { if (!cont.isCompleted) cont.resume(it) }
                        .onFailure { if (!cont.isCompleted) cont.resumeWith(Result.failure(it)) }
                }
            }
        })
    }

    /**
     * Streams SSE from `?stream=1`, forwarding `replyDelta` events via
     * [onReplyDelta] and returning the decoded [ChatResponse] on `done`.
     */
    private suspend fun executeStreamingCall(
        call: Call,
        onReplyDelta: (String) -> Unit,
    ): ChatResponse = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) {
                        // peekBody reads at most 1024 bytes without consuming the body, and a read
                        // error just leaves the message without body text.
                        val raw = try { r.peekBody(1024).string() } catch (_: Exception) { "" }
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(
                            IllegalStateException("HTTP ${r.code}: ${raw.take(120)}")))
                        return
                    }
                    try {
                        val src = r.body?.source()
                            ?: throw IllegalStateException("empty body")
                        var doneJson: String? = null
                        while (true) {
                            val line = src.readUtf8Line() ?: break
                            // Blank separators, event, id and comment lines are skipped; a data
                            // line without the space after the colon is skipped too.
                            if (!line.startsWith(SSE_DATA_PREFIX)) continue
                            val payload = line.substring(SSE_DATA_PREFIX.length)
                            // A malformed payload drops only that event, not the whole stream.
                            val obj = runCatching {
                                json.parseToJsonElement(payload).jsonObject
                            }.getOrNull() ?: continue
                            when (obj["type"]?.jsonPrimitive?.content) {
                                "replyDelta" -> {
                                    val frag = obj["fragment"]?.jsonPrimitive?.content
                                    // This runs on OkHttp's callback thread, not the caller's
                                    // dispatcher; a delta without a fragment is dropped.
                                    if (frag != null) onReplyDelta(frag)
                                }
                                "done" -> { doneJson = payload; break }
                                "error" -> {
                                    val msg = obj["error"]?.jsonPrimitive?.content
                                        ?: "stream error"
                                    if (!cont.isCompleted) cont.resumeWith(
                                        Result.failure(IllegalStateException(msg)))
                                    return
                                }
                                else -> {}   // ignore heartbeat / unknown lifecycle events
                            }
                        }
                        // A stream that closes before a done event is a failure, even if deltas
                        // were already delivered.
                        if (doneJson == null) {
                            if (!cont.isCompleted) cont.resumeWith(Result.failure(
                                IllegalStateException("stream ended without done event")))
                            return
                        }
                        // The done event's own payload is the full ChatResponse, not the joined
                        // deltas.
                        runCatching { json.decodeFromString<ChatResponse>(doneJson) }
                            .onSuccess { if (!cont.isCompleted) cont.resume(it) }
                            .onFailure { if (!cont.isCompleted) cont.resumeWith(Result.failure(it)) }
                    } catch (e: Exception) {
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
                    }
                }
            }
        })
    }

    private companion object {
        const val SSE_DATA_PREFIX = "data: "
    }
}
