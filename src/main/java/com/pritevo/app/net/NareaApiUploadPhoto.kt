/*
 * Posts raw JPEG bytes as the household photo. It is an extension overload with the parameters in
 * the reverse order to the member version. A non-2xx status throws, quoting only the status.
 */
package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads the household photo as a raw JPEG body. */
suspend fun NareaApi.uploadPhoto(
    jpegBytes: ByteArray,
    householdId: String,
) = withContext(Dispatchers.IO) {
    val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
    val req = withDeviceToken(
        Request.Builder().url(baseUrl + "/households/$householdId/photo").post(body)
    ).build()
    client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) error("POST photo -> ${resp.code}")
    }
}
