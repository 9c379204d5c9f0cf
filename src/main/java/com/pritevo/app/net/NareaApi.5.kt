package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each request builder passes through withDeviceToken before build(), so every call here carries
 * whatever that adds.
 */
class NareaApi(private val baseUrl: String) {

    /**
     * One client is shared by all calls so they reuse its connection pool.
     */
    private val client = OkHttpClient()
    /**
     * Extra fields in server responses are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // --- Health data ---------------------------------------------------------------------------
    /**
     * Grants or withdraws the health consent of the household, recording its source and version.
     */
    suspend fun setHealthConsent(
        householdId: String,
        granted: Boolean,
        source: String,
        version: String,
    ) {
        val path = "/households/$householdId/health-consent"
        val payload = HealthConsentBody(granted, source, version)
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            client.newCall(
                withDeviceToken(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(HealthConsentBody.serializer(), payload).toRequestBody(JSON))
                )
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A non-2xx status throws IllegalStateException carrying the path, code and
                    // response body.
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Current health consent status of the household. */
    suspend fun getHealthConsent(householdId: String): HealthConsentStatus = withContext(Dispatchers.IO) {
        client.newCall(
            withDeviceToken(
            Request.Builder()
                .url("$baseUrl/households/$householdId/health-consent")
                .get()
            )
                .build()
        ).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // The body is already read at this point, but a failure reports only the status code.
            if (!resp.isSuccessful) error("GET .../health-consent -> ${resp.code}")
            // An empty or malformed body makes decoding throw.
            json.decodeFromString(HealthConsentResponse.serializer(), raw).consent
        }
    }

    /**
     * Posts the emergency location report. Returns the `stop` flag of the acknowledgement.
     */
    suspend fun reportEmergencyLocation(
        householdId: String,
        requestId: String,
        report: EmergencyLocationBody,
    ): Boolean {
        val ack = post<EmergencyLocationBody, EmergencyLocationAck>(
            "/households/$householdId/requests/$requestId/location",
            report,
        )
        // Only the stop flag of the acknowledgement reaches the caller.
        return ack.stop
    }

    /**
     * Sends a message to the host: free text, optionally tied to a medication (`medicationId`).
     */
    suspend fun sendHostMessage(householdId: String, message: String, medicationId: Int? = null) {
        val path = "/households/$householdId/message"
        val payload = HostMessageBody(message, medicationId)
        withContext(Dispatchers.IO) {
            client.newCall(
                withDeviceToken(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(HostMessageBody.serializer(), payload).toRequestBody(JSON))
                )
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Sends a test push for the household. */
    suspend fun sendTestPush(householdId: String) {
        val path = "/households/$householdId/test-push"
        // OkHttp's post() needs a body, so an encoded EmptyBody is sent.
        val payload = EmptyBody()
        withContext(Dispatchers.IO) {
            client.newCall(
                withDeviceToken(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(EmptyBody.serializer(), payload).toRequestBody(JSON))
                )
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

}
