/*
 * Sends a personalize-check request as JSON and decodes the reply; personalizeCheck calls this on
 * Dispatchers.IO and turns any exception thrown here into null.
 */
package com.pritevo.app.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST [req] to [path]; parses the JSON response into [PersonalizeCheckResponse]. */
internal suspend fun NareaApi.personalizeCheckPost(
    path: String,
    req: PersonalizeCheckRequest,
): PersonalizeCheckResponse {
    val request = Request.Builder()
        .url(baseUrl + path)
        .post(json.encodeToString(PersonalizeCheckRequest.serializer(), req).toRequestBody(JSON))
        .withDeviceToken()
        .build()
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is read before this check so the thrown IllegalStateException carries the
        // server's response text.
        if (!resp.isSuccessful) error("POST $path -> ${resp.code}: $text")
        return json.decodeFromString(PersonalizeCheckResponse.serializer(), text)
    }
}
