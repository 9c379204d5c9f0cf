package com.pritevo.app.family.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Makes blocking OkHttp calls to household endpoints. Each call runs on Dispatchers.IO, sends the
 * device token and decodes with the injected Json.
 */
class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val JSON: MediaType,
) {
    suspend fun wellnessHistory(householdId: String): WellnessHistoryResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/wellness/history"
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        // use closes the response on every path, including the throws below. The body is read once
        // up front because it can be consumed only once.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A 403 may mean a revoked domain or health data that is not shared.
            if (resp.code == 403) {
                // runCatching lets a 403 whose body is empty or not in the denial shape fall
                // through to the next checks instead of failing with a decode error.
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                // Revocation is checked before the health flag, so a body carrying both yields
                // DomainAccessDeniedException.
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                // This is a quoted substring match, so the token counts as a JSON string anywhere
                // in the body, not only under a known key.
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            // Any other failure, including a 403 that matched neither check, surfaces as
            // ApiHttpException with the raw body in its message.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            json.decodeFromString<WellnessHistoryResponse>(body)
        }
    }
    suspend fun healthSummary(householdId: String): HealthSummaryResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/health-summary"
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // This uses the same 403 mapping as wellnessHistory.
            if (resp.code == 403) {
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            json.decodeFromString<HealthSummaryResponse>(body)
        }
    }

    suspend fun weeklySteps(householdId: String): WeeklyStepsResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/health-summary/weekly"
        val req  = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code == 403) {
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            json.decodeFromString<WeeklyStepsResponse>(body)
        }
    }

    suspend fun medications(householdId: String): MedicationsResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/medications"
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code == 403) {
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            json.decodeFromString<MedicationsResponse>(body)
        }
    }
    suspend fun addMedication(
        householdId: String,
        body: AddMedicationBody,
    ): AddMedicationResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/medications"
        val rb   = json.encodeToString(AddMedicationBody.serializer(), body).toRequestBody(JSON)
        val req  = Request.Builder().url(baseUrl + path).post(rb).withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val responseBody = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $responseBody", responseBody)
            }
            json.decodeFromString<AddMedicationResponse>(responseBody)
        }
    }
}
