package com.pritevo.app.net

import com.pritevo.app.family.profile.ProfileResponse
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(private val baseUrl: String) {

    /**
     * One client per instance, so every call shares its connection pool.
     */
    private val client = OkHttpClient()
    /**
     * Unknown fields in server replies are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON = "application/json".toMediaType()

    /** Fetches the household's profile. */
    suspend fun getFullProfile(householdId: String): ProfileResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/profile"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        // execute() blocks, hence the IO dispatcher; use closes the response even when check or
        // decoding throws.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The body is read before the status check so a failure message carries the server's
            // reply. It can be read only once, so the same string is then decoded.
            check(resp.isSuccessful) { "GET .../profile -> ${resp.code}: $body" }
            json.decodeFromString(ProfileResponse.serializer(), body)
        }
    }

    /** Fetches the household's medications. */
    suspend fun getMedications(householdId: String): MedicationsResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/medications"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            check(resp.isSuccessful) { "GET .../medications -> ${resp.code}: $body" }
            json.decodeFromString(MedicationsResponse.serializer(), body)
        }
    }

    /** Create an external request for the household. */
    suspend fun createRequest(
        householdId: String,
        category: String,
        channel: String,
        senderName: String? = null,
        senderPhone: String? = null,
        severity: String? = null,
        senderKnown: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/requests"
        val payload = CreateRequestBody(category, channel, senderName, senderPhone, severity, senderKnown)
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(CreateRequestBody.serializer(), payload).toRequestBody(JSON))
            .withDeviceToken()
            .build()
        // Success returns nothing; any non-2xx status throws IllegalStateException, the same type
        // check throws in the GET calls.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The body is read only on failure, just to build the message.
                error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
            }
        }
    }

    /** Fire the SOS. */
    suspend fun sendSos(householdId: String, message: String?) { sendSosForId(householdId, message) }

    /** Fire the SOS and return the created request id (or null). */
    suspend fun sendSosForId(householdId: String, message: String?): String? =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/sos"
            val payload = SosBody(message = message)
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(SosBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error("POST $path -> ${resp.code}: $body")
                // Yields null when the reply has no request or the request has no id.
                json.decodeFromString(SosCreatedResponse.serializer(), body).request?.id
            }
        }

    /** Grant or revoke consent to share the location. */
    suspend fun setLocationConsent(householdId: String, granted: Boolean) = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/location-consent"
        val payload = LocationConsentBody(granted)
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(LocationConsentBody.serializer(), payload).toRequestBody(JSON))
            .withDeviceToken()
            .build()
        // Like createRequest, only a failed status is reported; a success body is ignored.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
            }
        }
    }

}
