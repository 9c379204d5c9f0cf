package com.pritevo.app.family.net

import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.net.HostInviteResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FamilyApi(private val baseUrl: String = "https://service.example/api") {

    /**
     * Read each time a request is built; while null, no token header is sent.
     */
    var deviceToken: String? = null

    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .build()
    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields; explicitNulls = false
     * leaves null properties out of request bodies and reads absent nullable fields as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val JSON = "application/json".toMediaType()
    private val AUDIO = "audio/mp4".toMediaType()

    /* ---------- helpers ---------- */

    // Adds the device token header once a token is known.
    private fun Request.Builder.withDeviceToken(): Request.Builder =
        if (deviceToken != null) addHeader("X-Device-Token", deviceToken!!) else this

    /* ---------- pairing ---------- */

    suspend fun redeem(code: String, name: String, relationship: String?): RedeemResponse =
        post("/pairing/redeem", RedeemBody(code.trim().uppercase(), name.trim(), relationship?.takeIf { it.isNotBlank() }))

    suspend fun createHostInvite(householdId: String): HostInviteResponse =
        post("/households/$householdId/host-invite", EmptyBody())

    // Only the status is checked; the response body is read just for the error.
    suspend fun removeHost(householdId: String, memberId: String) {
        val path = "/households/$householdId/hosts/$memberId/remove"
        // execute() blocks the calling thread, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(EmptyBody.serializer(), EmptyBody()).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // use closes the response even when the exception is thrown, and the error body is
            // read before that close.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", resp.body?.string() ?: "")
                }
            }
        }
    }

    suspend fun redeemCaregiver(code: String, name: String): RedeemResponse =
        post("/pairing/redeem-caregiver", RedeemCaregiverBody(code.trim().uppercase(), name.trim()))

    suspend fun confirmHome(householdId: String) {
        // Type arguments are explicit because the result is discarded, so nothing infers the
        // response type.
        post<EmptyBody, Unit>("/households/$householdId/confirm-home", EmptyBody())
    }

}
