package com.pritevo.app.shield.pack

import android.content.Context
import android.util.Log
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.ShieldPackHttpException
import java.util.concurrent.CancellationException

/**
 * Pack refresh + shadow flush. Failures are swallowed per call site so neither
 * path can take the other down.
 */
object ShieldPackSync {
    private const val TAG = "NareaShieldPack"

    /** Bound per round so one run can't tie up the device for long. */
    private const val MAX_BATCHES_PER_ROUND = 10

    suspend fun refresh(context: Context, api: NareaApi) {
        runCatching {
            // The application context outlives any Activity or Service passed in.
            val app = context.applicationContext
            ShieldPackRuntime.sharedSync(app).refresh(NareaSharedPackApi(api)) { files ->
                ShieldPackRuntime.activateInstalled(app, files)
            }
        }.onFailure { error ->
            // This is a catch-all: cancellation must still propagate so structured
            // concurrency is never swallowed.
            if (error is CancellationException) throw error
            Log.w(TAG, "pack refresh failed: ${error::class.java.simpleName}")
        }
    }

    suspend fun flushShadow(context: Context, api: NareaApi) {
        runCatching {
            val queue = ShieldPackRuntime.shadowQueue(context)
            flushQueue(queue) { body -> api.postShieldPackShadow(body) }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            Log.w(TAG, "shadow flush failed: ${error::class.java.simpleName}")
        }
    }

    /**
     * Head-of-line flush against an injected sender so the retry/poison policy
     * can be tested without a network. The rules are deliberate:
     *  - 2xx: delivered → remove, advance.
     *  - 429: rate-limited → keep the batch and stop the round.
     *  - other 4xx: this batch can never be accepted, so drop it rather than
     *    wedging the head of the queue forever (poison message).
     *  - anything else (5xx, or a thrown failure): transient → keep the batch
     *    intact and stop the round.
     */
    internal suspend fun flushQueue(queue: ShieldPackShadowQueue, post: suspend (String) -> Int) {
        // At most ten batches per call; with 25 queued, 15 wait for the next call. An empty queue
        // ends the round early.
        repeat(MAX_BATCHES_PER_ROUND) {
            val batch = queue.nextBatch() ?: return
            // bodyFor runs inside the try, so a failure building the body counts as transient and
            // the batch is kept.
            val status = try {
                post(queue.bodyFor(batch))
            } catch (error: CancellationException) {
                throw error
            } catch (error: ShieldPackHttpException) {
                error.code // non-2xx returned with a status → classify by code
            } catch (error: Exception) {
                -1 // no response at all → transient; retry next tick
            }
            when {
                status in 200..299 -> queue.remove(batch) // delivered → advance
                // 429 is excluded first, so 404 drops the batch while 429 keeps it. 3xx and -1
                // fall through to the retry branch.
                status != 429 && status in 400..499 -> {
                    // Non-retryable client error → drop, advance past the poison batch.
                    Log.w(TAG, "shadow batch refused ($status): dropped ${batch.events.size} events")
                    queue.remove(batch)
                }
                else -> return // 429 rate-limit or 5xx → retry next tick, batch kept intact
            }
        }
    }
}
