package com.pritevo.app.companion

import com.pritevo.app.companion.CloudCompanionEngine.ChatResponse
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Bridges one OkHttp [Call]'s async completion into a suspending caller via a
 * [CancellableContinuation] — reads the response body, resumes the continuation
 * with the parsed [ChatResponse] or `resumeWithException` for a transport error
 * or non-2xx status. Nothing is resumed once the continuation is no longer active.
 */
internal class ExecuteCallCallback(
    private val cont: CancellableContinuation<ChatResponse>,
    private val engine: CloudCompanionEngine,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { r ->
            try {
                // Read before the status check; a missing body becomes an empty string, which then
                // fails to decode.
                val body = r.body?.string().orEmpty()
                if (!r.isSuccessful) error("companion HTTP ${r.code}")
                if (cont.isActive) {
                    cont.resume(engine.json.decodeFromString(ChatResponse.serializer(), body), NoOpCancelHandler)
                }
            } catch (e: Exception) {
                // Catches the HTTP-status error, read errors and decode errors alike; isActive
                // prevents a second resume or one after cancellation.
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }
}
