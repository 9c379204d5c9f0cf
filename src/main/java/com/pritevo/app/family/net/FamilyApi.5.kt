package com.pritevo.app.family.net

import com.pritevo.app.net.SetCareCircleGrantBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    private val JSON: MediaType = "application/json".toMediaType()

    /** Carefy: grant schreiben — POST …/care-circle/grants */
    suspend fun setCaregiverGrant(
        householdId: String,
        granteeMemberId: String,
        domain: String,
        active: Boolean,
    ) {
        val path = "/households/$householdId/care-circle/grants"
        val payload = SetCareCircleGrantBody(
            granteeMemberId = granteeMemberId,
            domain = domain,
            active = active,
        )
        // execute() blocks the calling thread, so the whole call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(
                SetCareCircleGrantBody.serializer(),
                payload,
            ).toRequestBody(JSON)
            val req = Request.Builder().url(baseUrl + path).post(body).withDeviceToken().build()
            // use closes the response on both the success and the throwing path.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A response without a body is reported with an empty error text rather than
                    // null.
                    val errorBody = resp.body?.string().orEmpty()
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", errorBody)
                }
            }
        }
    }

    /** SOS fuer ein Mitglied ein-/ausschalten — POST …/members/{memberId}/sos-enabled */
    suspend fun setSosEnabled(householdId: String, memberId: String, enabled: Boolean) {
        val path = "/households/$householdId/members/$memberId/sos-enabled"
        // Sends {"enabled": true} or {"enabled": false}.
        post<Map<String, Boolean>, Unit>(path, mapOf("enabled" to enabled))
    }

    suspend fun healthConsent(householdId: String): HealthConsentStatusResponse {
        val path = "/households/$householdId/health-consent"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 403 is mapped in order: a parseable body whose error is
                // "domain_access_revoked" wins, then any body containing the quoted token
                // "health_not_shared"; every other 403 falls through to ApiHttpException.
                if (resp.code == 403) {
                    // runCatching stops a 403 body that isn't a DomainAccessDeniedBody from
                    // throwing a decode error before the other checks run.
                    val denied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    if ("\"health_not_shared\"" in text) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                json.decodeFromString<HealthConsentStatusResponse>(text)
            }
        }
    }

    suspend fun wellnessLatest(householdId: String): WellnessLatestResponse {
        val path = "/households/$householdId/wellness/latest"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Same 403 mapping and order as healthConsent.
                if (resp.code == 403) {
                    val denied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    if ("\"health_not_shared\"" in text) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                json.decodeFromString<WellnessLatestResponse>(text)
            }
        }
    }

}
