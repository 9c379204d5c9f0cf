package com.pritevo.app.family.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call builds the URL as baseUrl plus a path, so baseUrl must not end with '/'.
 */
class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    // JSON media type for request bodies.
    private val JSON = "application/json".toMediaType()

    /**
     * Updates a medication via `POST /households/{id}/medications/{med}/update`
     * and returns the decoded response. A non-2xx reply surfaces as
     * [ApiHttpException].
     */
    suspend fun updateMedication(
        householdId: String,
        medicationId: Int,
        body: AddMedicationBody,
    ): AddMedicationResponse {
        // householdId is inserted without encoding, so it must not contain '/', '?' or '#'.
        val path = "/households/$householdId/medications/$medicationId/update"
        // execute() blocks the calling thread, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val payload = json.encodeToString(AddMedicationBody.serializer(), body)
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // use() closes the response, and with it the body, even when an exception is thrown.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $raw", raw)
                json.decodeFromString(AddMedicationResponse.serializer(), raw)
            }
        }
    }

    /**
     * Deletes a medication via `POST /households/{id}/medications/{med}/delete`.
     * A non-2xx reply surfaces as [ApiHttpException].
     */
    suspend fun deleteMedication(householdId: String, medicationId: Int) {
        val path = "/households/$householdId/medications/$medicationId/delete"
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(EmptyBody.serializer(), EmptyBody()).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", resp.body?.string().orEmpty())
            }
        }
    }

    /**
     * Fetches the medications taken today. Server endpoint:
     * `GET /households/{id}/medications/taken-today`.
     */
    suspend fun medicationsTakenToday(householdId: String): TakenTodayResponse {
        val path = "/households/$householdId/medications/taken-today"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    // Decoding can fail when a 403 body has another shape, so failures become null
                    // and fall through to the string check below.
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    // This matches the quoted token anywhere in the raw body, whatever field holds
                    // it, so no particular JSON shape is needed.
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                json.decodeFromString(TakenTodayResponse.serializer(), raw)
            }
        }
    }

    /**
     * Fetches the medication intake history. Server endpoint:
     * `GET /households/{id}/medications/history?days=N`. Defaults to 28 days.
     */
    suspend fun medicationHistory(householdId: String, days: Int = 28): MedicationHistoryResponse {
        // days goes into the query unchecked, so zero or a negative value reaches the server as
        // given; the default yields "?days=28".
        val path = "/households/$householdId/medications/history?days=$days"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                json.decodeFromString(MedicationHistoryResponse.serializer(), raw)
            }
        }
    }

    // ── Household plan ──────────

    /**
     * Returns the household's plan info. Server endpoint:
     * `GET /households/{id}/plan`.
     */
    suspend fun getPlan(householdId: String): PlanInfo {
        val path = "/households/$householdId/plan"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                json.decodeFromString(PlanInfo.serializer(), raw)
            }
        }
    }
}
