/*
 * Sends raw audio as a POST body to the household's voice-messages URL and returns the message
 * decoded from the reply.
 */
package com.pritevo.app.family.net

import com.pritevo.app.voicemessage.VoiceMessage
import java.net.URLEncoder
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// 음성 메시지 업로드 — 오디오 바이트를 그대로 본문에 싣는다(multipart 아님).
internal suspend fun FamilyApi.uploadVoiceMessageBody(
    situationTag: String?,
    householdId: String,
    audio: ByteArray,
): VoiceMessage {
    // Null or blank tags are dropped, so no query string is sent.
    val tag = situationTag?.takeIf { it.isNotBlank() }
    val q = if (tag != null) "?situation=" + URLEncoder.encode(tag, "UTF-8") else ""
    val req = withDeviceToken(
        Request.Builder()
            .url("$baseUrl/households/$householdId/voice-messages$q")
            .post(audio.toRequestBody(AUDIO)),
    ).build()

    client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // Any non-2xx reply throws with its status and body text, which is read beforehand so it
        // can be included.
        if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST voice-message -> ${resp.code}: $text")
        val up = json.decodeFromString<VoiceMessageUploadResponse>(text)
        return up.message
    }
}
