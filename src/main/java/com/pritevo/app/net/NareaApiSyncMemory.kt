/*
 * Sends one device memory to the memory sync endpoint and decodes SyncMemoryResponse, using
 * NareaApi's client, codec and device token.
 */
package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Syncs one local memory to the backend. */
suspend fun NareaApi.syncMemory(
    deviceMemoryId: String,
    summary: String,
    tags: List<String>,
    memoryType: String,
    status: String,
    sensitivity: String,
    subject: String?,
    predicate: String?,
    objectValue: String?,
    embedding: List<Float>?,
    section: String?,
    displayText: String?,
    savedAt: Long?,
    eventDate: String?,
    monthDay: String? = ""
): SyncMemoryResponse = withContext(Dispatchers.IO) {
    // The arguments map positionally onto SyncMemoryBody, so their order must match its
    // constructor. Null fields are omitted from the JSON.
    val body = SyncMemoryBody(
        deviceMemoryId, summary, tags, memoryType, status, sensitivity,
        subject, predicate, objectValue, embedding, section, displayText,
        savedAt, eventDate, monthDay
    )
    val req = Request.Builder()
            .url(baseUrl + "/memory/sync")
            .post(json.encodeToString(body).toRequestBody(JSON))
            .withDeviceToken().build()
    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // The failure carries only the status; the body text read above is not kept.
        if (!resp.isSuccessful) throw NareaHttpException(resp.code, "POST /memory/sync -> ${resp.code}")
        json.decodeFromString(SyncMemoryResponse.serializer(), text)
    }
}
