package com.pritevo.app.family.net

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient

/**
 * Every call is a POST, and the ids are placed into the path as given. EmptyBody is sent where an
 * endpoint takes no fields. Only the email is trimmed before dashboard enrollment, and the
 * password goes out unchanged, so spaces at its ends still count. A null scopeIds asks for a
 * caregiver code without a scope limit.
 */
class FamilyApi(
    val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val JSON: MediaType,
) {

    /**
     * Asks the server for a voice re-enrollment in the household.
     */
    suspend fun requestVoiceReenroll(householdId: String): VoiceReenrollResponse =
        post("/households/$householdId/voice-reenroll-request", EmptyBody())

    /**
     * Asks the server to mint a caregiver code for the household, optionally limited to
     * [scopeIds].
     */
    suspend fun generateCaregiverCode(
        householdId: String,
        scopeIds: List<String>? = null,
    ): CaregiverCodeResponse =
        post("/households/$householdId/caregiver-code", CaregiverCodeBody(scopeIds))

    /**
     * Sends [scopeIds] as the care scopes of member [memberId] in the household.
     */
    suspend fun setCareScopes(
        householdId: String,
        memberId: String,
        scopeIds: List<String>,
    ): CareScopesResponse =
        post(
            "/households/$householdId/members/$memberId/care-scopes",
            CareScopesBody(scopeIds),
        )

    /**
     * Asks the server to purge the former host [scopeId] of the household.
     */
    suspend fun purgeFormerHost(
        householdId: String,
        scopeId: String,
    ): PurgeResponse = post("/households/$householdId/former-hosts/$scopeId/purge", EmptyBody())

    /**
     * Asks the server to mint a care pairing code for the household.
     */
    suspend fun generateCarePairingCode(
        householdId: String,
    ): CarePairingCodeResponse =
        post("/households/$householdId/care-pairing-code", EmptyBody())

    /**
     * Enrolls the caregiver web dashboard with the trimmed [email] and [password].
     */
    suspend fun enrollDashboardWeb(
        email: String,
        password: String,
    ): EnrollDashboardResponse =
        post("/caregiver-web/enroll", EnrollDashboardBody(email.trim(), password))
}
