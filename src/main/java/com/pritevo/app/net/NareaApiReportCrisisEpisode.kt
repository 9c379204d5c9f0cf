/*
 * Reports one crisis episode and returns the server's record. It is an extension on NareaApi that
 * reuses the class's client, json codec, baseUrl and device-token header.
 */
package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Reports one crisis episode for the household. */
suspend fun NareaApi.reportCrisisEpisode(
    householdId: String,
    episodeId: String,
    startedAt: Long,
    phase: String,
    endedAt: Long? = null,
    outcome: String? = null,
    kind: String?,
): CrisisEpisodeReport = withContext(Dispatchers.IO) {
    // kind has no default although it follows defaulted parameters, so a caller that skips endedAt
    // or outcome must pass kind by name.
    val path = "/households/$householdId/crisis-episodes"
    // priority is sent as "high" only when kind is given; a null kind sends null for both.
    val requestBody = CrisisEpisodeBody(
        episodeId = episodeId,
        startedAt = startedAt,
        phase = phase,
        endedAt = endedAt,
        outcome = outcome,
        kind = kind,
        priority = if (kind == null) null else "high",
    )
    val request = Request.Builder()
            .url(baseUrl + path)
            .post(json.encodeToString(requestBody).toRequestBody(JSON))
            .withDeviceToken().build()
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // The message quotes the status and body, while the exception's body field stays
            // empty.
            throw NareaHttpException(resp.code, "POST $path -> ${resp.code}: $text")
        }
        json.decodeFromString<CrisisEpisodeReport>(text)
    }
}
