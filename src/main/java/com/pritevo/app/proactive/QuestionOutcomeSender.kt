package com.pritevo.app.proactive

import com.pritevo.app.net.NareaHttpException
import java.util.concurrent.CancellationException

/**
 * Drains an [OutcomeQueue] to the server. Pure of Android: takes a queue and a
 * send function for a batch:
 *
 * - HTTP 400/401/403 ([NareaHttpException]) is a **whole-request** reject — no
 *   item is even considered — so the whole batch is dropped and reported
 *   [Flush.DONE] (or [Flush.MORE] if other items are still pending). It must
 *   NOT retry, or the same batch would be sent again and again.
 * - Other transport errors leave the whole batch queued and report
 *   [Flush.RETRY].
 * - A missing per-item response, or one whose size differs from the batch,
 *   keeps the whole batch and reports [Flush.RETRY].
 * - Otherwise the per-item response is trusted: accepted (`ok`) items AND
 *   rejected 4xx items are dropped (they will never succeed); only other
 *   statuses (missing status counts as 500) are kept to retry.
 */
object QuestionOutcomeSender {

    enum class Flush { DONE, MORE, RETRY }

    /** Whole-request statuses that can never succeed for any item, so the batch
     *  is dropped outright. */
    private val DROP_WHOLE_REQUEST = setOf(400, 401, 403)

    suspend fun flush(
        queue: OutcomeQueue,
        now: Long,
        send: suspend (List<QueuedOutcome>) -> List<OutcomeItemResult>?,
    ): Flush {
        val batch = queue.pending(now)
        // An empty eligible set never calls send.
        if (batch.isEmpty()) return Flush.DONE

        val results = try {
            send(batch)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not caught by the generic Exception branch
            // below and turned into RETRY.
            throw e
        } catch (e: NareaHttpException) {
            if (e.code in DROP_WHOLE_REQUEST) {
                queue.remove(batch.map { it.key })
                // Other items may have become eligible or been queued during the call, so DONE
                // versus MORE is re-checked.
                return if (queue.pending(now).isEmpty()) Flush.DONE else Flush.MORE
            }
            return Flush.RETRY
        } catch (e: Exception) {
            return Flush.RETRY
        }
        // A missing response or a count mismatch means the server's per-item
        // mapping is unreliable; keep everything and retry rather than
        // mis-attribute an ack.
        if (results == null || results.size != batch.size) return Flush.RETRY

        // results[i] answers batch[i]; the size check above makes this indexing valid.
        val acked = batch.filterIndexed { i, _ ->
            val r = results[i]
            // A missing status counts as 500 and is kept. For example, 404 is dropped while 503 or
            // null stays queued.
            r.ok || (r.status ?: 500) in 400..499
        }.map { it.key }
        queue.remove(acked)

        return when {
            // RETRY takes precedence over MORE whenever any item was kept.
            acked.size < batch.size -> Flush.RETRY // some kept; retry them
            queue.pending(now).isEmpty() -> Flush.DONE
            else -> Flush.MORE // more eligible items remain
        }
    }
}
