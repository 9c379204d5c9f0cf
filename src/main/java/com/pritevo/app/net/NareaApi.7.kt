package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Members used here but declared elsewhere in the class:
//   baseUrl, client, json, JSON
//   fun Request.Builder.withDeviceToken(): Request.Builder
class NareaApi {

    /**
     * Posts sleep quality, wellbeing and notes for the household. When health consent is not
     * granted it returns normally and sends nothing, so callers cannot tell a skipped send from a
     * sent one. A non-success status throws IllegalStateException.
     */
    suspend fun sendWellness(
        householdId: String,
        sleepQuality: String,
        wellbeing: String,
        notes: String,
    ) {
        val path = "/households/$householdId/wellness"
        val payload = WellnessBody(
            sleepQuality = sleepQuality,
            wellbeing = wellbeing,
            notes = notes,
        )
        // Nothing is sent unless health consent is currently granted.
        if (!HealthConsentGate.allowed()) return
        // execute() blocks the calling thread, hence the IO dispatcher. use closes the response on
        // both the success and the throw path.
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url("$baseUrl$path")
                    .post(json.encodeToString(WellnessBody.serializer(), payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The body is read only on failure, to carry the server's error text in the
                    // exception. A missing body becomes "".
                    throw IllegalStateException("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Escalate a wellness anomaly to the household (POST /wellness-alert).
     * Throws if the request is not successful.
     */
    suspend fun sendWellnessAlert(
        householdId: String,
        seniorName: String,
        anomalyLevel: String = "HIGH",
        reason: String? = null,
    ) {
        val path = "/households/$householdId/wellness-alert"
        val payload = WellnessAlertBody(seniorName = seniorName, anomalyLevel = anomalyLevel, reason = reason)
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url("$baseUrl$path")
                    .post(json.encodeToString(WellnessAlertBody.serializer(), payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw IllegalStateException("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Fetch the household Care Circle (GET /circle). Throws if the request is not successful.
     */
    suspend fun circle(householdId: String): CircleResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/circle"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check so a failure message can include it. On
                // success, a missing body decodes as "", which fails to parse and throws instead
                // of giving an empty response.
                if (!resp.isSuccessful) throw IllegalStateException("GET /circle -> ${resp.code}: $body")
                json.decodeFromString(CircleResponse.serializer(), body)
            }
    }

    /**
     * Publish a grocery list for a household member (POST /grocery-list).
     * Throws if the request is not successful.
     */
    suspend fun sendGroceryList(
        householdId: String,
        memberId: String,
        items: List<String>,
    ): GroceryListResponse {
        val path = "/households/$householdId/grocery-list"
        val payload = GroceryListBody(memberId = memberId, items = items)
        // This follows the same request pattern as sendWellness, but the decoded
        // GroceryListResponse is returned to the caller.
        return withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url("$baseUrl$path")
                    .post(json.encodeToString(GroceryListBody.serializer(), payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("POST $path -> ${resp.code}: $body")
                json.decodeFromString(GroceryListResponse.serializer(), body)
            }
        }
    }

    /**
     * GET /care-circle/grants — the Care Circle grants of the household.
     */
    suspend fun careCircleGrants(householdId: String): CareCircleGrantsResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/care-circle/grants"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("GET /care-circle/grants -> ${resp.code}: $body")
                json.decodeFromString(CareCircleGrantsResponse.serializer(), body)
            }
    }

    /**
     * GET /care-circle/access-log — the Care Circle access log of the household.
     */
    suspend fun careCircleAccessLog(householdId: String): CareCircleAccessLogResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/care-circle/access-log"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("GET /care-circle/access-log -> ${resp.code}: $body")
                json.decodeFromString(CareCircleAccessLogResponse.serializer(), body)
            }
    }
}
