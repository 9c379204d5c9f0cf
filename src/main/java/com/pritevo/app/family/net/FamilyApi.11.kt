package com.pritevo.app.family.net

import com.pritevo.app.voicemessage.VoiceMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The body field is filled only where a caller passes it (addMemory, uploadVoiceMessage).
 * Otherwise it stays "".
 */
class ApiHttpException(
    val code: Int,
    message: String,
    /** Response body of the failed request. */
    val body: String = "",
) : Exception(message)

/** Thrown when a read hits a domain whose access has been revoked. */
class DomainAccessDeniedException(val domain: String) : Exception("domain_access_revoked:$domain")

/** Server's 403 body when a domain read is denied. */
@Serializable
private data class DomainAccessDeniedBody(
    val error: String = "",
    val domain: String = "",
)

/** Thrown when health is not shared with this caregiver (403). */
class HealthNotSharedException : Exception("health_not_shared")

/**
 * Defaults let a response without scale, totals or items decode to null and empty collections.
 */
@Serializable
data class MemoryOverviewResponse(
    val scale: ProfileScale? = null,
    val totals: Map<String, Int> = emptyMap(),
    val items: List<MemoryItemSummary> = emptyList(),
)

@Serializable
data class AddMemoryBody(
    val id: String,
    val bucket: String,
    val entry: Map<String, String>,
    val confirmationKind: String,
)

class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    private val JSON = "application/json".toMediaType()

    /** Memory overview (`GET /memory/households/{id}/family`). */
    suspend fun memoryOverview(householdId: String): MemoryOverviewResponse =
        withContext(Dispatchers.IO) {
            val path = "/memory/households/$householdId/family"
            val req = Request.Builder().url(baseUrl + path)
                .get()
                .withDeviceToken().build()
            // The body is read once, before the status check, because OkHttp allows only one read
            // and both the 403 handling and the error message need the text.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (resp.code == 403) {
                    // Decoding is wrapped so that an unparsable 403 body falls through to the
                    // generic ApiHttpException instead of throwing a serialization error.
                    val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // Checked only after the revoked-domain case. This is a substring match on the
                    // quoted token, so it fires wherever that string appears in the body.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Any other non-2xx status, including a 403 matching neither case above, puts the
                // body text in the message but leaves the body field empty.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                json.decodeFromString<MemoryOverviewResponse>(text)
            }
        }

    /** Add one memory entry (`POST /memory/households/{id}/family/items`). */
    suspend fun addMemory(householdId: String, body: AddMemoryBody) = withContext(Dispatchers.IO) {
        val path = "/memory/households/$householdId/family/items"
        val req = Request.Builder().url(baseUrl + path)
            .post(json.encodeToString(AddMemoryBody.serializer(), body).toRequestBody(JSON))
            .withDeviceToken().build()
        // Unlike the reads, a 403 here gets no domain or health special-casing.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", resp.body?.string() ?: "")
        }
    }

    /** Delete one memory entry by id. */
    suspend fun deleteMemory(householdId: String, memoryId: String) = withContext(Dispatchers.IO) {
        // Only memoryId is URL-encoded, so reserved characters in it stay inside one path segment.
        val enc = java.net.URLEncoder.encode(memoryId, "UTF-8")
        val path = "/memory/households/$householdId/family/items/$enc"
        val req = Request.Builder().url(baseUrl + path)
            .delete()
            .withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "DELETE memory -> ${resp.code}")
        }
    }

    /** Voice messages (`GET /households/{id}/voice-messages`). */
    suspend fun voiceMessages(householdId: String): com.pritevo.app.voicemessage.VoiceMessagesResponse =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/voice-messages"
            val req = Request.Builder().url(baseUrl + path)
                .get()
                .withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (resp.code == 403) {
                    val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                json.decodeFromString<com.pritevo.app.voicemessage.VoiceMessagesResponse>(text)
            }
        }

    /** Send a voice message (`POST /households/{id}/voice-messages`, multipart). */
    suspend fun uploadVoiceMessage(
        householdId: String,
        audio: ByteArray,
        situationTag: String? = null,
    ): VoiceMessage? = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/voice-messages"
        // The part name, file name and audio/mp4 type are fixed, whatever the bytes contain.
        val files = MultipartBody.Part.createFormData(
            "files", "message.m4a", audio.toRequestBody("audio/mp4".toMediaType()),
        )

        val req = Request.Builder()
            .url("$baseUrl$path")
            .withDeviceToken()
            .post(
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(files)
                    .apply {
                        // The tag part is left out only for null. An empty string is still sent.
                        if (situationTag != null) addFormDataPart("situation_tag", situationTag)
                    }
                    .build()
            )
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (resp.code == 403) {
                val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                if (denied != null && denied.error == "domain_access_revoked") {
                    throw DomainAccessDeniedException(denied.domain)
                }
                if (text.contains("\"health_not_shared\"")) {
                    throw HealthNotSharedException()
                }
            }
            if (!resp.isSuccessful) {
                throw ApiHttpException(
                    resp.code,
                    "POST $path -> ${resp.code}: $text",
                    text,
                )
            }
            // Only reached on 2xx. Parse errors from the helper propagate to the caller.
            return@withContext uploadVoiceMessageBody(text)
        }
    }

    /** Voice-message audio bytes (`GET /households/{id}/voice-messages/{messageId}/audio`). */
    suspend fun voiceMessageAudio(householdId: String, id: String): ByteArray? =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + "/households/$householdId/voice-messages/$id/audio")
                .get()
                .withDeviceToken().build()
            // Network failures and non-2xx responses both come back as null, so callers cannot
            // tell them apart.
            runCatching {
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            }.getOrNull()
        }

    /** Delete a voice message (`DELETE /households/{id}/voice-messages/{messageId}`). */
    suspend fun deleteVoiceMessage(householdId: String, id: String) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(baseUrl + "/households/$householdId/voice-messages/$id")
            .delete()
            .withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw ApiHttpException(resp.code, "DELETE voice-message -> ${resp.code}")
            }
        }
    }

}

private val familyNetJson = Json { ignoreUnknownKeys = true }

/**
 * Parse `POST /households/{id}/voice-messages` JSON into a [VoiceMessage], unwrapping a single
 * `{message: {...}}` envelope when present, and accepting either `sentAt` or `createdAt`.
 */
private fun FamilyApi.uploadVoiceMessageBody(text: String): VoiceMessage {
    val root = familyNetJson.parseToJsonElement(text).jsonObject
    // A body with a top-level "message" key is unwrapped, and any other body is read as the
    // message itself. If "message" is present but not an object, jsonObject throws.
    val obj = root["message"]?.jsonObject ?: root
    // Absent fields fall back rather than fail: id and sender become "", a missing or non-integer
    // bytes becomes 0, and read is true unless the value is exactly "false".
    return VoiceMessage(
        id = obj["messageId"]?.jsonPrimitive?.content ?: "",
        sender = obj["sender"]?.jsonPrimitive?.content ?: "",
        sentAt = obj["sentAt"]?.jsonPrimitive?.content ?: obj["createdAt"]?.jsonPrimitive?.content,
        bytes = obj["bytes"]?.jsonPrimitive?.intOrNull ?: 0,
        playedAt = obj["playedAt"]?.jsonPrimitive?.content,
        situationTag = obj["situationTag"]?.jsonPrimitive?.content,
        read = (obj["read"]?.jsonPrimitive?.content != "false"),
    )
}
