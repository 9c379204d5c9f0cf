/*
 * Bridges an OkHttp streaming call into a suspended coroutine. Each `data: ` line is decoded first
 * as an envelope to learn its type, then again as that type's event class. HTTP errors, bad JSON,
 * stream errors and an early end all reach the single catch and resume the continuation with an
 * exception.
 */
package com.pritevo.app.companion

import com.pritevo.app.companion.CloudCompanionEngine.ChatResponse
import com.pritevo.app.companion.CloudCompanionEngine.ReplyDeltaEvent
import com.pritevo.app.companion.CloudCompanionEngine.SseEnvelope
import com.pritevo.app.companion.CloudCompanionEngine.SseErrorEvent
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reads the companion's server-sent event stream and resumes [cont] with the
 * final [ChatResponse] from the `done` event, or with an exception.
 *
 * [onReplyDelta] is invoked for every `replyDelta` event, before the
 * continuation is resumed with the final response.
 */
internal class StreamingCallCallback(
    private val cont: CancellableContinuation<ChatResponse>,
    private val engine: CloudCompanionEngine,
    private val onReplyDelta: (String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // `use` closes the response on every exit, including the early `return@use` after `done`.
        response.use { r ->
            try {
                // A non-2xx status throws before any line is read, so no deltas are delivered.
                if (!r.isSuccessful) error("companion HTTP ${r.code}")
                val source = r.body?.source() ?: error("companion stream had no body")
                while (true) {
                    // `null` means the stream ended before a `done` or `error` event.
                    val rawLine = source.readUtf8Line()
                        ?: error("companion stream ended without a done/error event")
                    // Lines without the exact `data: ` prefix, such as blank separators or `data:`
                    // with no space, are skipped.
                    if (!rawLine.startsWith("data: ")) continue
                    val payload = rawLine.removePrefix("data: ")
                    val event = engine.json.decodeFromString(SseEnvelope.serializer(), payload)
                    // An unrecognised type matches no branch, so the loop reads the next line.
                    when (event.type) {
                        "replyDelta" -> {
                            val delta = engine.json.decodeFromString(ReplyDeltaEvent.serializer(), payload)
                            onReplyDelta(delta.fragment)
                        }
                        "done" -> {
                            if (cont.isActive) {
                                cont.resume(
                                    engine.json.decodeFromString(ChatResponse.serializer(), payload),
                                    NoOpStreamingCancelHandler,
                                )
                            }
                            // Stops reading; lines after `done` are never consumed.
                            return@use
                        }
                        "error" -> {
                            val failure = engine.json.decodeFromString(SseErrorEvent.serializer(), payload)
                            error("companion stream error: ${failure.error}")
                        }
                    }
                }
            } catch (e: Exception) {
                // If `done` already resumed the continuation, it is inactive here and the
                // exception is dropped.
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }
}
