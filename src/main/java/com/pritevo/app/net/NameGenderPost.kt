/*
 * Serializes a name-gender payload to JSON, posts it through withDeviceToken, and decodes the
 * reply as NameGenderResponse; a non-success status throws instead.
 */
package com.pritevo.app.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts a name-gender request body to [path]. */
internal suspend fun NareaApi.nameGenderPost(path: String, payload: NameGenderBody): NameGenderResponse {
    val request = Request.Builder().url(baseUrl + path)
        .post(json.encodeToString(NameGenderBody.serializer(), payload).toRequestBody(JSON))
        .withDeviceToken().build()
    // execute() blocks the calling thread, and use closes the response even when error or decoding
    // throws.
    client.newCall(request).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) error("POST $path -> ${resp.code}: $text")
        return json.decodeFromString(NameGenderResponse.serializer(), text)
    }
}
