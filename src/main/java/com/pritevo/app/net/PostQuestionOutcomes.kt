/*
 * Uploads queued question outcomes as one journal-event batch for a household once the
 * health-consent gate passes, then maps the server's per-item results to OutcomeItemResult.
 */
package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.proactive.OutcomeItemResult
import com.pritevo.app.proactive.QuestionOutcomeCodes
import com.pritevo.app.proactive.QueuedOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts a batch of question outcome events; returns one result per item. */
internal suspend fun NareaApi.postQuestionOutcomes(
    items: List<QueuedOutcome>,
    householdId: String,
): List<OutcomeItemResult> = withContext(Dispatchers.IO) {
    // Without health consent nothing is posted; every item reports 403.
    if (!HealthConsentGate.allowed()) {
        return@withContext items.map { OutcomeItemResult(false, 403) }
    }
    val path = "/households/$householdId/profile/journal/events/batch"
    val req = QuestionOutcomeBatchBody(
        items.map {
            // Each queued outcome becomes an event carrying the fixed string "vraag_uitkomst",
            // with its key converted by QuestionOutcomeCodes.itemKey.
            QuestionOutcomeEventBody(
                it.summary,
                it.eventAt,
                "vraag_uitkomst",
                QuestionOutcomeCodes.itemKey(it.key),
            )
        },
    )
    val request = Request.Builder()
        .url(baseUrl + path)
        .post(json.encodeToString(QuestionOutcomeBatchBody.serializer(), req).toRequestBody(JSON))
        .withDeviceToken()
        .build()
    // The blocking call runs on Dispatchers.IO, and use closes the response on every path.
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // Unlike the other posts, a failure throws NareaHttpException with the status code, and
        // the body text is left out of the message.
        if (!resp.isSuccessful) throw NareaHttpException(resp.code, "POST $path -> ${resp.code}")
        val parsed = json.decodeFromString(QuestionOutcomeBatchResponse.serializer(), text)
        // Order and count follow the server's results list, not items itself.
        parsed.results.map { OutcomeItemResult(it.ok, it.status) }
    }
}
