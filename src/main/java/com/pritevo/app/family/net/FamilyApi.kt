/*
 * Wraps the backend's HTTP endpoints for the family side of the app as suspend functions on one
 * FamilyApi instance. Each call builds an OkHttp request from baseUrl plus a path, adds the
 * mutable deviceToken through withDeviceToken, runs the blocking execute on Dispatchers.IO, and
 * then either decodes the reply with the shared lenient Json or throws. Most reads share one 403
 * check. A body whose error is domain_access_revoked becomes DomainAccessDeniedException, a body
 * containing the quoted health_not_shared token becomes HealthNotSharedException, and any other
 * non-2xx status becomes ApiHttpException. The private get, post, put and postUnit helpers hold
 * this logic for the short methods, while many longer methods repeat it inline. Voice-message
 * upload is the one multipart call, and its reply is parsed by hand into a VoiceMessage.
 */
package com.pritevo.app.family.net

import com.pritevo.app.family.profile.ProfileResponse
import com.pritevo.app.family.profile.PutProfileBody
import com.pritevo.app.family.profile.PutProfileResponse
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.net.CareCircleGrantsResponse
import com.pritevo.app.net.HostInviteResponse
import com.pritevo.app.net.SetCareCircleGrantBody
import com.pritevo.app.voicemessage.VoiceMessage
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The family role's client of the backend. Each call builds the URL as baseUrl plus a path, so
 * baseUrl must not end with '/'.
 */
class FamilyApi(private val baseUrl: String = ApiConfig.BASE_URL) {

    /**
     * Read each time a request is built; while null, this client sets no token header (the
     * AppInfoInterceptor may still add its provider's token).
     */
    var deviceToken: String? = null

    /**
     * One client per FamilyApi instance, and every request passes through AppInfoInterceptor
     * before it is sent. Each FamilyApi object builds its own OkHttpClient, so a second instance
     * does not share the first one's connection pool.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .build()
    /**
     * ignoreUnknownKeys lets a reply carry fields that the response classes lack without failing
     * the decode. With explicitNulls off, a null property is left out of encoded request JSON
     * instead of being written as null, and a missing nullable field decodes as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * Media type attached to every JSON request body. The name JSON is this media type, while the
     * lowercase json is the Json instance that does the encoding and decoding.
     */
    private val JSON = "application/json".toMediaType()
    /**
     * Media type of the single file part sent by uploadVoiceMessage, paired there with the fixed
     * filename message.m4a.
     */
    private val AUDIO = "audio/mp4".toMediaType()

    /* ---------- helpers ---------- */

    // Adds the device token header once a token is known.
    private fun Request.Builder.withDeviceToken(): Request.Builder =
        if (deviceToken != null) addHeader("X-Device-Token", deviceToken!!) else this

    /* ---------- pairing ---------- */

    suspend fun redeem(code: String, name: String, relationship: String?): RedeemResponse =
        post("/pairing/redeem", RedeemBody(code.trim().uppercase(), name.trim(), relationship?.takeIf { it.isNotBlank() }))

    /**
     * Goes through post, so the EmptyBody payload is encoded as JSON and a 2xx reply is decoded as
     * HostInviteResponse. A non-2xx reply throws ApiHttpException with the reply text both in the
     * message and as body.
     */
    suspend fun createHostInvite(householdId: String): HostInviteResponse =
        post("/households/$householdId/host-invite", EmptyBody())

    // Only the status is checked; the response body is read just for the error.
    suspend fun removeHost(householdId: String, memberId: String) {
        // The action is the trailing remove segment of a POST path. Both ids are inserted exactly
        // as the caller passes them.
        val path = "/households/$householdId/hosts/$memberId/remove"
        // Unlike post, the whole request is built inside the IO context and no reply is decoded,
        // so any 2xx status counts as success even when the body is empty.
        withContext(Dispatchers.IO) {
            // The payload is EmptyBody encoded through the shared Json, which keeps the request a
            // JSON POST even though it carries no fields.
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(EmptyBody.serializer(), EmptyBody()).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // use closes the response both when the status check passes and when it throws, which
            // releases the connection back to the client.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The body is read only on failure. A null body becomes an empty string, so
                    // the exception's body is never null.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", resp.body?.string() ?: "")
                }
            }
        }
    }

    /**
     * Normalizes the code the same way as redeem: surrounding whitespace is trimmed and letters
     * are upper-cased, so " ab12 " is sent as "AB12". This endpoint takes no relationship field.
     */
    suspend fun redeemCaregiver(code: String, name: String): RedeemResponse =
        post("/pairing/redeem-caregiver", RedeemCaregiverBody(code.trim().uppercase(), name.trim()))

    /**
     * Returns Unit.
     */
    suspend fun confirmHome(householdId: String) {
        // postUnit ignores a successful reply body and passes a failed one to ApiHttpException as
        // body.
        postUnit("/households/$householdId/confirm-home", EmptyBody())
    }

    /* ---------- care circle and codes ----------
     * Every call is a POST, and the ids are placed into the path as given. EmptyBody is sent where
     * an endpoint takes no fields. Only the email is trimmed before dashboard enrollment, and the
     * password goes out unchanged, so spaces at its ends still count. A null scopeIds asks for a
     * caregiver code without a scope limit.
     */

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
    /* ---------- circle, requests and SOS ---------- */

    suspend fun circle(householdId: String): CircleResponse = get("/households/$householdId/circle")

    /**
     * Uses get, so a 403 can surface as DomainAccessDeniedException or HealthNotSharedException
     * before the generic ApiHttpException is considered.
     */
    suspend fun requests(householdId: String): RequestsResponse =
        get("/households/$householdId/requests")

    /**
     * The member id and the decision string go into RespondBody unchanged. No allowed decision
     * values are checked here, so the server's reply decides whether the value is accepted.
     */
    suspend fun respond(requestId: String, memberId: String, decision: String): RespondResponse =
        post("/requests/$requestId/respond", RespondBody(memberId, decision))

    /**
     * get decodes the whole SosLocationResponse, and only its location is returned. A null result
     * means the reply carried no location. A failed HTTP status still throws and does not yield
     * null.
     */
    suspend fun sosLocation(householdId: String, requestId: String): SosLocation? =
        (get<SosLocationResponse>("/households/$householdId/requests/$requestId/location")).location

    /* ---------- seen, called, medication-taken, push token, member update, grants ---------- */

    /**
     * Marks the request as seen by the given member.
     */
    suspend fun markSeen(requestId: String, memberId: String) {
        // SeenBody carries only the member id. The request id travels in the path.
        val body = json.encodeToString(SeenBody.serializer(), SeenBody(memberId = memberId))
            .toRequestBody(JSON)
        // The path is kept separately so the failure message can name the endpoint.
        val path = "/requests/$requestId/seen"
        // The request is built on the caller's dispatcher. Only execute and the body read below
        // run on Dispatchers.IO.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body)
            .withDeviceToken()
            .build()
        // Returns Unit. A successful reply is never read.
        withContext(Dispatchers.IO) {
            // use closes the unread success response along with its connection.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // orEmpty turns a missing body into "", so ApiHttpException always receives a
                    // string body.
                    val msg = resp.body?.string().orEmpty()
                    // Unlike markCalled, the message holds only the method, path and status, and
                    // the reply text goes only into body.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", body = msg)
                }
            }
        }
    }

    /**
     * Records that the member called about the request and returns the
     * server's response.
     */
    suspend fun markCalled(requestId: String, memberId: String): RespondResponse {
        // Reuses SeenBody, so the called endpoint receives the same payload with only memberId as
        // markSeen.
        val body = json.encodeToString(SeenBody.serializer(), SeenBody(memberId = memberId))
            .toRequestBody(JSON)
        // Same request-id-in-path layout as markSeen, with the last segment called instead of
        // seen.
        val path = "/requests/$requestId/called"
        // Builder calls run before the IO switch, so they do no blocking work.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body)
            .withDeviceToken()
            .build()
        // The body is read before the status check because a successful reply is also decoded as
        // RespondResponse.
        return withContext(Dispatchers.IO) {
            // The body string is read once, and that single string serves both the error path and
            // the decode.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // On failure the reply text appears both inside the message and as body.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $text", body = text)
                }
                // An empty or non-JSON 2xx body makes this decode throw a serialization exception
                // instead of returning a default value.
                json.decodeFromString(RespondResponse.serializer(), text)
            }
        }
    }

    /**
     * Report health info — medication taken. Posts to the household-scoped
     * endpoint `/households/{householdId}/medication-taken` with support
     * enabled and, when given, the dose slot.
     */
    suspend fun markMedicationTakenWithSupport(
        householdId: String,
        medicationId: Int,
        takenAt: Long,
        dose: DoseKey? = null,
    ) {
        // withSupport is always true from this method; with no dose, slotDay and slotTime are sent
        // as null.
        val body = json.encodeToString(
            MedicationTakenBody.serializer(),
            MedicationTakenBody(
                medicationId = medicationId,
                timestamp = takenAt,
                withSupport = true,
                slotDay = dose?.slotDay,
                slotTime = dose?.slotTime,
            ),
        ).toRequestBody(JSON)
        // The household id selects the endpoint, and the medication id, time and optional slot go
        // in the JSON body.
        val path = "/households/$householdId/medication-taken"
        // takenAt is sent unchanged as timestamp. No unit conversion happens here.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body)
            .withDeviceToken()
            .build()
        // Returns Unit, so callers learn only success or an exception.
        withContext(Dispatchers.IO) {
            // The reply body stays unread on success and is closed by use.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The failure body is read only here, with null mapped to "".
                    val msg = resp.body?.string().orEmpty()
                    // The message leaves out the reply text, which is carried only in body.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", body = msg)
                }
            }
        }
    }

    /**
     * Register this member's FCM registration token with the server.
     */
    suspend fun registerPushToken(householdId: String, memberId: String, fcmToken: String) {
        // The push token is sent with the member id, unaltered. The household id appears only in
        // the path.
        val body = json.encodeToString(
            PushTokenBody.serializer(),
            PushTokenBody(memberId = memberId, fcmToken = fcmToken),
        ).toRequestBody(JSON)
        // Registration is a POST to this collection path, and every call sends the full token
        // again.
        val path = "/households/$householdId/push-tokens"
        // The device token header is added only when deviceToken is non-null at build time.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body)
            .withDeviceToken()
            .build()
        // Returns Unit. A successful reply body is discarded.
        withContext(Dispatchers.IO) {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Reads the body only to attach it to the exception.
                    val msg = resp.body?.string().orEmpty()
                    // A non-2xx status, including 403, always becomes ApiHttpException here,
                    // because this method has no denial mapping.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", body = msg)
                }
            }
        }
    }

    /**
     * Sync server-mirror metadata for a family member (name + relationship).
     */
    suspend fun updateMember(
        householdId: String,
        memberId: String,
        name: String?,
        relationship: String?,
    ): UpdateMemberResponse {
        // Either field may be null. With explicitNulls off in the shared Json, a null one is left
        // out of the JSON instead of being sent as null.
        val body = json.encodeToString(
            UpdateMemberBody.serializer(),
            UpdateMemberBody(name = name, relationship = relationship),
        ).toRequestBody(JSON)
        // The member id sits in the path, so the body holds only the fields to change.
        val path = "/households/$householdId/members/$memberId/update"
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(body)
            .withDeviceToken()
            .build()
        // The failure message embeds the full response text as well as passing it as body.
        return withContext(Dispatchers.IO) {
            // The body is read before the status check because success decodes it.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $text", body = text)
                }
                // The decoded UpdateMemberResponse is the return value of both use and
                // withContext.
                json.decodeFromString(UpdateMemberResponse.serializer(), text)
            }
        }
    }

    /**
     * Reads the household's care-circle grants. A 403 whose body reports a
     * revoked domain or unshared health data is mapped to its own exception.
     */
    suspend fun caregiverGrants(householdId: String): CareCircleGrantsResponse {
        // The same path is read here and written by setCaregiverGrant, which uses POST.
        val path = "/households/$householdId/care-circle/grants"
        // A bodiless GET that carries the device token header when one is set.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .get()
            .withDeviceToken()
            .build()
        // Returns the decoded grants or throws one of three exception types.
        return withContext(Dispatchers.IO) {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The denial checks run before the generic status check. A recognised denial is
                // thrown as its own exception, and any other 403 falls through to
                // ApiHttpException.
                if (resp.code == 403) {
                    // runCatching turns an unparsable 403 body into null, so a plain-text 403
                    // skips the domain check instead of failing with a decode error.
                    val denied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    // error must match exactly. A parsed body with a different error value falls
                    // through to the text check.
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // A raw substring match on the quoted token, so it fires wherever that JSON
                    // string appears in the body, whatever the field.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    // No body argument is passed here, so the reply text appears only inside the
                    // message.
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // Reached only on 2xx, because every non-2xx status has thrown by now.
                json.decodeFromString(CareCircleGrantsResponse.serializer(), text)
            }
        }
    }

    /* ---------- grants, SOS switch, health consent and wellness ---------- */

    /** Carefy: grant schreiben — POST …/care-circle/grants */
    suspend fun setCaregiverGrant(
        householdId: String,
        granteeMemberId: String,
        domain: String,
        active: Boolean,
    ) {
        // Shares its path with caregiverGrants. The method is what separates the write from the
        // read.
        val path = "/households/$householdId/care-circle/grants"
        // The body is built from the shared SetCareCircleGrantBody type, one grantee and one
        // domain per call.
        val payload = SetCareCircleGrantBody(
            granteeMemberId = granteeMemberId,
            domain = domain,
            active = active,
        )
        // Unlike markSeen, the encoding and request building happen inside the IO context.
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(
                SetCareCircleGrantBody.serializer(),
                payload,
            ).toRequestBody(JSON)
            // The whole request is built in one chain, with the device token header added last.
            val req = Request.Builder().url(baseUrl + path).post(body).withDeviceToken().build()
            // Returns Unit. The reply body is read only on failure.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A missing failure body becomes "".
                    val errorBody = resp.body?.string().orEmpty()
                    // The reply text is the third positional argument, so it lands in the
                    // exception's body and not in its message.
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", errorBody)
                }
            }
        }
    }

    /** SOS fuer ein Mitglied ein-/ausschalten — POST …/members/{memberId}/sos-enabled */
    suspend fun setSosEnabled(householdId: String, memberId: String, enabled: Boolean) {
        // Member and household ids shape the path, and the flag is the only body field.
        val path = "/households/$householdId/members/$memberId/sos-enabled"
        // The payload is a Map<String, Boolean>. The reified serializer lookup in postUnit handles
        // the map, so the body is {"enabled":true} or {"enabled":false}.
        postUnit(path, mapOf("enabled" to enabled))
    }

    /**
     * Repeats the 403 mapping from get inline and uses the reified decodeFromString extension for
     * the final decode.
     */
    suspend fun healthConsent(householdId: String): HealthConsentStatusResponse {
        // A GET path with no query string.
        val path = "/households/$householdId/health-consent"
        // Builds and runs the request inside the IO context.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 403 is checked for the two known denials before the generic status check.
                if (resp.code == 403) {
                    // A 403 body that does not parse gives null, which skips the domain check.
                    val denied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // Here in on a String is a contains call, the same substring match as in the
                    // other readers.
                    if ("\"health_not_shared\"" in text) {
                        throw HealthNotSharedException()
                    }
                }
                // Reached for any non-2xx status left after the 403 mapping.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // Decodes only after a 2xx status.
                json.decodeFromString<HealthConsentStatusResponse>(text)
            }
        }
    }

    /**
     * Same shape as healthConsent, with only the path and the result type changed.
     */
    suspend fun wellnessLatest(householdId: String): WellnessLatestResponse {
        // The wellness latest path, read with GET.
        val path = "/households/$householdId/wellness/latest"
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any 403 that is not recognised falls through to the generic ApiHttpException.
                if (resp.code == 403) {
                    // Parse failures are swallowed and become null.
                    val denied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // Substring match on the quoted token anywhere in the body.
                    if ("\"health_not_shared\"" in text) {
                        throw HealthNotSharedException()
                    }
                }
                // The message holds the reply text, and no body argument is passed.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // A 2xx reply that cannot be decoded throws from here.
                json.decodeFromString<WellnessLatestResponse>(text)
            }
        }
    }

    /* ---------- wellness history, health summary and medications ----------
     * Blocking OkHttp calls, each run on Dispatchers.IO with the device token.
     */
    suspend fun wellnessHistory(householdId: String): WellnessHistoryResponse = withContext(Dispatchers.IO) {
        // The whole function body runs on Dispatchers.IO because withContext wraps the expression
        // body.
        val path = "/households/$householdId/wellness/history"
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        // use closes the response on every path, including each throw below.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A 403 may mean a revoked domain or health data that is not shared.
            if (resp.code == 403) {
                // The reified decodeFromString is used here, and it behaves the same as passing
                // DomainAccessDeniedBody.serializer().
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                // err?.error is null when parsing failed, so the comparison is false. Once it is
                // true, err is smart-cast non-null for err.domain. For example, a 403 body
                // {"error":"domain_access_revoked","domain":"meds"} throws
                // DomainAccessDeniedException("meds").
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                // For a body {"error":"health_not_shared"}, parsing succeeds but the error does
                // not match above, so this substring check throws HealthNotSharedException. A 403
                // whose body is plain text misses both checks and reaches ApiHttpException(403,
                // ...).
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            // Any non-2xx status left after the 403 mapping throws with the reply text in the
            // message only.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            // Decoded only after a 2xx status.
            json.decodeFromString<WellnessHistoryResponse>(body)
        }
    }
    /**
     * The same inline read pattern as wellnessHistory, aimed at the health summary endpoint.
     */
    suspend fun healthSummary(householdId: String): HealthSummaryResponse = withContext(Dispatchers.IO) {
        // A bodiless GET path.
        val path = "/households/$householdId/health-summary"
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The same two denial checks as the other readers.
            if (resp.code == 403) {
                // A null result from the parse skips the domain check.
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                // Exact match on the error value, after which err is smart-cast non-null.
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                // Substring match on the quoted token.
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            // Generic failure with the reply text in the message.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            // Result of the 2xx path.
            json.decodeFromString<HealthSummaryResponse>(body)
        }
    }

    /**
     * The weekly step data lives under the health-summary path and is read with the same 403
     * mapping.
     */
    suspend fun weeklySteps(householdId: String): WeeklyStepsResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/health-summary/weekly"
        // Spacing differences here are only formatting.
        val req  = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Denial mapping before the generic check.
            if (resp.code == 403) {
                // Parse failures become null.
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                // Revoked-domain check.
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                // Health-not-shared check.
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            // Throws for any remaining non-2xx status.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            // Decodes the weekly response.
            json.decodeFromString<WeeklyStepsResponse>(body)
        }
    }

    /**
     * The medication list shares its path with addMedication, which uses POST.
     */
    suspend fun medications(householdId: String): MedicationsResponse = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/medications"
        // GET with the device token header when one is set.
        val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A medication read can be denied the same way as the health reads.
            if (resp.code == 403) {
                // Parse failures become null.
                val err = runCatching { json.decodeFromString<DomainAccessDeniedBody>(body) }.getOrNull()
                // Revoked-domain check.
                if (err?.error == "domain_access_revoked") throw DomainAccessDeniedException(err.domain)
                // Health-not-shared check.
                if (body.contains("\"health_not_shared\"")) throw HealthNotSharedException()
            }
            // Generic failure.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $body")
            // Decodes the medication list.
            json.decodeFromString<MedicationsResponse>(body)
        }
    }
    /**
     * Creates a medication. The body is the caller's AddMedicationBody, encoded unchanged.
     */
    suspend fun addMedication(
        householdId: String,
        body: AddMedicationBody,
    ): AddMedicationResponse = withContext(Dispatchers.IO) {
        // Same path as medications, with POST instead of GET.
        val path = "/households/$householdId/medications"
        // Encoded with the shared Json, so null properties are left out of the request.
        val rb   = json.encodeToString(AddMedicationBody.serializer(), body).toRequestBody(JSON)
        // The device token header is added when it is set.
        val req  = Request.Builder().url(baseUrl + path).post(rb).withDeviceToken().build()
        // The response is read and closed inside use.
        client.newCall(req).execute().use { resp ->
            val responseBody = resp.body?.string().orEmpty()
            // A write has no 403 mapping, so every non-2xx status, 403 included, becomes
            // ApiHttpException.
            if (!resp.isSuccessful) {
                // The reply text goes into both the message and body.
                throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $responseBody", responseBody)
            }
            // Decodes the created record's response.
            json.decodeFromString<AddMedicationResponse>(responseBody)
        }
    }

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
        // The medication id is placed in the path as a decimal number, and the update is a POST to
        // its update segment.
        val path = "/households/$householdId/medications/$medicationId/update"
        // Encoding, building and execution all happen on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            // Reuses AddMedicationBody, so an update sends the same field set as a create.
            val payload = json.encodeToString(AddMedicationBody.serializer(), body)
            // A JSON POST with the device token header when it is set.
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(payload.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // One body read serves both the error path and the decode.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // No 403 mapping on this write.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $raw", raw)
                // Decodes with the same response type as addMedication.
                json.decodeFromString(AddMedicationResponse.serializer(), raw)
            }
        }
    }

    /**
     * Deletes a medication via `POST /households/{id}/medications/{med}/delete`.
     * A non-2xx reply surfaces as [ApiHttpException].
     */
    suspend fun deleteMedication(householdId: String, medicationId: Int) {
        // Deletion is a POST to a delete segment, not an HTTP DELETE.
        val path = "/households/$householdId/medications/$medicationId/delete"
        // Returns Unit. Success is just a 2xx status.
        withContext(Dispatchers.IO) {
            // The body is EmptyBody encoded as JSON.
            val req = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(EmptyBody.serializer(), EmptyBody()).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // The reply body is read only when the status fails.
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
        // A fixed sub-path of the medications collection. The day boundary is decided on the
        // server.
        val path = "/households/$householdId/medications/taken-today"
        // The request is built inside the IO context.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            // The body is read once, before any check.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    // Exact error match, after which domainDenied is smart-cast non-null.
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    // Substring match on the quoted token.
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                // Generic failure, with the text in the message only.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                // Decodes the taken-today list.
                json.decodeFromString(TakenTodayResponse.serializer(), raw)
            }
        }
    }

    /**
     * Fetches the medication intake history. Server endpoint:
     * `GET /households/{id}/medications/history?days=N`. Defaults to 28 days.
     */
    suspend fun medicationHistory(householdId: String, days: Int = 28): MedicationHistoryResponse {
        // days is written into the query as a decimal, so the default call asks for days=28. Zero
        // or negative values are sent as they are.
        val path = "/households/$householdId/medications/history?days=$days"
        // Built and run on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            // The response is closed by use on every path.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    // Revoked-domain check.
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    // Health-not-shared check.
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                // The message includes the full path with its query string.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                // Decodes the history response.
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
        // The plan path is shared with setPlan, which POSTs to it.
        val path = "/households/$householdId/plan"
        // Built and run on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path).get().withDeviceToken().build()
            // One body read for all the branches.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A 403 may carry a revoked-domain or health-not-shared denial.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val domainDenied = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), raw)
                    }.getOrNull()
                    // Revoked-domain check.
                    if (domainDenied?.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(domainDenied.domain)
                    }
                    // The health-not-shared check runs here too, so a plan read can raise
                    // HealthNotSharedException when the 403 body contains that token.
                    if (raw.contains("\"health_not_shared\"")) throw HealthNotSharedException()
                }
                // Generic failure.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $raw")
                // Decodes PlanInfo.
                json.decodeFromString(PlanInfo.serializer(), raw)
            }
        }
    }
    /* ---------- billing, plan and features ----------
     * Each is a suspend function that delegates to the shared get, post and put helpers.
     */

    /**
     * Fetches the Play Billing info of the household.
     */
    suspend fun getPlayBilling(householdId: String): PlayBillingInfo =
        get("/households/$householdId/billing/play")

    /**
     * Reports a completed Play Billing purchase.
     *
     * @param productId Play product id.
     * @param purchaseToken Token from the Play purchase.
     * @return [PlayPurchaseResult] returned by the backend.
     */
    suspend fun reportPlayPurchase(
        householdId: String,
        productId: String,
        purchaseToken: String,
    ): PlayPurchaseResult =
        post(
            "/households/$householdId/billing/play/purchase",
            PlayPurchaseBody(
                productId = productId,
                purchaseToken = purchaseToken,
            ),
        )

    /**
     * Switches the household plan tier and/or add-on Shield seats.
     * See [SetPlanBody].
     *
     * @return [PlanInfo] returned by the backend.
     */
    suspend fun setPlan(householdId: String, planTier: String? = null, addShieldSeats: Int? = null): PlanInfo =
        post("/households/$householdId/plan", SetPlanBody(planTier, addShieldSeats))

    /**
     * Returns the feature flags for the household.
     */
    suspend fun getFeatures(householdId: String): FeaturesResponse =
        get("/households/$householdId/features")

    /**
     * Persists updated feature flags for the household.
     *
     * @param features The feature flags to save.
     * @return [FeaturesResponse] returned by the backend.
     */
    suspend fun setFeatures(
        householdId: String,
        features: UpdateFeaturesBody,
    ): FeaturesResponse = put("/households/$householdId/features", features)
    /* ---------- groceries, shared memories and profile ---------- */

    suspend fun groceryLists(householdId: String): GroceryListsResponse =
        get("/households/$householdId/grocery-lists")

    /**
     * Archiving is a POST with EmptyBody. The list id is inserted into the path unencoded, unlike
     * deleteGroceryList.
     */
    suspend fun archiveGroceryList(householdId: String, listId: String): GroceryListUpdatedResponse =
        post("/households/$householdId/grocery-lists/$listId/archive", EmptyBody())

    /**
     * Returns Unit. The reply body is never read.
     */
    suspend fun deleteGroceryList(householdId: String, listId: String) = withContext(Dispatchers.IO) {
        // Only the list id is URL-encoded. URLEncoder uses form encoding, so a space becomes '+'
        // instead of %20.
        val req = Request.Builder().url("$baseUrl/households/$householdId/grocery-lists/${URLEncoder.encode(listId, "UTF-8")}").delete()
            .withDeviceToken().build()
        // Failure carries only the status, with no path or body. There is no 403 mapping.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "DELETE grocery list -> ${resp.code}")
        }
    }

    /**
     * The path starts at /memory instead of /households, and limit is added as a query parameter
     * that defaults to 5.
     */
    suspend fun sharedMemories(householdId: String, limit: Int = 5): SharedMemoriesResponse =
        get("/memory/shared/$householdId?limit=$limit")

    /** Reads the household's profile. */
    suspend fun getProfile(householdId: String): ProfileResponse =
        get("/households/$householdId/profile")

    /* ---------- journal and profile ----------
     * Each builds a request, runs it on the IO dispatcher and decodes the JSON reply.
     */

    suspend fun journalEventsRange(
        householdId: String, start: String, end: String,
    ): JournalEventsRangeResponse =
        withContext(Dispatchers.IO) {
            // start and end are added to the query exactly as given.
            val path = "/households/$householdId/profile/journal/events/range" +
                "?start=$start&end=$end"
            // A bodiless GET that carries the device token header when one is set.
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            // The body is read once for every branch.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Journal reads use the same denial mapping as the health reads.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    // Revoked-domain check.
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    // Health-not-shared check.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Generic failure with the text in the message only.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // Decodes the event range.
                json.decodeFromString(JournalEventsRangeResponse.serializer(), text)
            }
        }

    /**
     * Reads one week of journals starting at startDate, as the server interprets that string.
     */
    suspend fun weeklyJournals(
        householdId: String, startDate: String,
    ): WeeklyJournalsResponse =
        withContext(Dispatchers.IO) {
            // startDate is added to the query exactly as given.
            val path = "/households/$householdId/profile/journal/weekly" +
                "?startDate=$startDate"
            // GET with the device token header when it is set.
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            // The response is closed by use.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Denial mapping before the generic check.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    // Revoked-domain check.
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    // Health-not-shared check.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Generic failure.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // Decodes the weekly journals.
                json.decodeFromString(WeeklyJournalsResponse.serializer(), text)
            }
        }

    /** 주간 요약 조회. */
    suspend fun weekSummary(
        householdId: String, weekStart: String,
    ): WeekSummaryResponse =
        withContext(Dispatchers.IO) {
            // weekStart is added to the query exactly as given.
            val path = "/households/$householdId/profile/journal/week-summary" +
                "?weekStart=$weekStart"
            // GET with the device token header when it is set.
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            // One body read.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Denial mapping.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    // Revoked-domain check.
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    // Health-not-shared check.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Generic failure.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                // Decodes the week summary.
                json.decodeFromString(WeekSummaryResponse.serializer(), text)
            }
        }

    /**
     * 일지 이벤트 한 건 추가.
     *
     * 실패 응답이면 ApiHttpException — body 에 응답 본문을 담는다.
     */
    suspend fun addJournalEvent(
        householdId: String, body: CreateJournalEventBody,
    ): CreateJournalEventResponse =
        withContext(Dispatchers.IO) {
            // The event goes to the events collection, the same base that journalEventsRange reads
            // with its range suffix.
            val path = "/households/$householdId/profile/journal/events"
            // Encoded with the shared Json, so null properties are left out.
            val payload = json.encodeToString(CreateJournalEventBody.serializer(), body)
            // JSON POST with the device token header when it is set.
            val req = Request.Builder().url(baseUrl + path).post(payload.toRequestBody(JSON))
                .withDeviceToken().build()
            // The body is read before the status check because success decodes it.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // There is no 403 special case here. The raw reply is also passed as body so
                // callers can inspect it.
                if (!resp.isSuccessful) {
                    // Passes the reply text as the named body argument.
                    throw ApiHttpException(
                        resp.code, "POST $path -> ${resp.code}: $text", body = text,
                    )
                }
                // Decodes the created event's response.
                json.decodeFromString(CreateJournalEventResponse.serializer(), text)
            }
        }

    /**
     * 프로파일 섹션 PUT. data 는 해당 domain 섹션의 새 값.
     */
    suspend fun putProfileSection(
        householdId: String, domain: String, data: JsonObject,
    ): PutProfileResponse =
        withContext(Dispatchers.IO) {
            // domain is placed into the path exactly as given and selects which profile section
            // the PUT targets.
            val path = "/households/$householdId/profile/$domain"
            // data is wrapped in PutProfileBody and is not sent as a bare object.
            val payload = json.encodeToString(
                PutProfileBody.serializer(), PutProfileBody(data),
            )
            // Uses PUT, so this call goes through the request builder's put with a JSON body.
            val req = Request.Builder().url(baseUrl + path).put(payload.toRequestBody(JSON))
                .withDeviceToken().build()
            // One body read for both outcomes.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Unlike addJournalEvent, body is not set. The body appears only inside
                    // the message.
                    throw ApiHttpException(resp.code, "PUT $path -> ${resp.code}: $text")
                }
                // Decodes the PUT reply.
                json.decodeFromString(PutProfileResponse.serializer(), text)
            }
        }

    /* ---------- family memory and voice messages ---------- */

    /** Memory overview (`GET /memory/households/{id}/family`). */
    suspend fun memoryOverview(householdId: String): MemoryOverviewResponse =
        withContext(Dispatchers.IO) {
            // The family memory overview lives under /memory/households and not under /households.
            val path = "/memory/households/$householdId/family"
            // GET with the device token header when it is set.
            val req = Request.Builder().url(baseUrl + path)
                .get()
                .withDeviceToken().build()
            // The elvis operator maps a missing body to "", the same as orEmpty elsewhere.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Memory reads get the same denial mapping as the health reads.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // Health-not-shared check.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Generic failure.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                // Decodes the overview.
                json.decodeFromString<MemoryOverviewResponse>(text)
            }
        }

    /** Add one memory entry (`POST /memory/households/{id}/family/items`). */
    suspend fun addMemory(householdId: String, body: AddMemoryBody) = withContext(Dispatchers.IO) {
        // The item collection under the family memory path.
        val path = "/memory/households/$householdId/family/items"
        // JSON POST of the caller's AddMemoryBody.
        val req = Request.Builder().url(baseUrl + path)
            .post(json.encodeToString(AddMemoryBody.serializer(), body).toRequestBody(JSON))
            .withDeviceToken().build()
        // Returns Unit. There is no 403 mapping, so a non-2xx status throws ApiHttpException with
        // the reply text as body.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", resp.body?.string() ?: "")
        }
    }

    /** Delete one memory entry by id. */
    suspend fun deleteMemory(householdId: String, memoryId: String) = withContext(Dispatchers.IO) {
        // Only the memory id is encoded. Form encoding turns "a b/c" into "a+b%2Fc", so a slash in
        // the id stays inside one path segment.
        val enc = java.net.URLEncoder.encode(memoryId, "UTF-8")
        // The household id is inserted unencoded.
        val path = "/memory/households/$householdId/family/items/$enc"
        // An HTTP DELETE, unlike deleteMedication, which POSTs.
        val req = Request.Builder().url(baseUrl + path)
            .delete()
            .withDeviceToken().build()
        // Failure carries only the status, with no path or body.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "DELETE memory -> ${resp.code}")
        }
    }

    /** Voice messages (`GET /households/{id}/voice-messages`). */
    suspend fun voiceMessages(householdId: String): com.pritevo.app.voicemessage.VoiceMessagesResponse =
        withContext(Dispatchers.IO) {
            // The same path that uploadVoiceMessage POSTs to.
            val path = "/households/$householdId/voice-messages"
            // GET with the device token header when it is set.
            val req = Request.Builder().url(baseUrl + path)
                .get()
                .withDeviceToken().build()
            // One body read.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Voice-message reads use the same denial mapping.
                if (resp.code == 403) {
                    // Parse failures become null.
                    val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                    if (denied != null && denied.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(denied.domain)
                    }
                    // Health-not-shared check.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                // Generic failure.
                if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                // The fully qualified response type is decoded with the reified extension.
                json.decodeFromString<com.pritevo.app.voicemessage.VoiceMessagesResponse>(text)
            }
        }

    /** Send a voice message (`POST /households/{id}/voice-messages`, multipart). */
    suspend fun uploadVoiceMessage(
        householdId: String,
        audio: ByteArray,
        situationTag: String? = null,
    ): VoiceMessage? = withContext(Dispatchers.IO) {
        // The list path, used here with POST.
        val path = "/households/$householdId/voice-messages"
        // The audio becomes one form part named files, with a fixed filename and the audio/mp4
        // type. The bytes are sent as given.
        val files = MultipartBody.Part.createFormData(
            "files", "message.m4a", audio.toRequestBody(AUDIO),
        )

        // withDeviceToken is called before post here, and builder call order does not change the
        // request.
        val req = Request.Builder()
            .url("$baseUrl$path")
            .withDeviceToken()
            .post(
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(files)
                    .apply {
                        // situation_tag is added only when non-null, so an empty string is still
                        // sent as a field.
                        if (situationTag != null) addFormDataPart("situation_tag", situationTag)
                    }
                    .build()
            )
            .build()
        // The upload runs the blocking call directly in the IO context.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // An upload also maps the two denial bodies, unlike the JSON POST helpers.
            if (resp.code == 403) {
                val denied = runCatching { json.decodeFromString<DomainAccessDeniedBody>(text) }.getOrNull()
                if (denied != null && denied.error == "domain_access_revoked") {
                    throw DomainAccessDeniedException(denied.domain)
                }
                if (text.contains("\"health_not_shared\"")) {
                    throw HealthNotSharedException()
                }
            }
            // Any remaining non-2xx status throws with the text in both the message and body.
            if (!resp.isSuccessful) {
                throw ApiHttpException(
                    resp.code,
                    "POST $path -> ${resp.code}: $text",
                    text,
                )
            }
            // return@withContext hands the parsed message back. A 2xx reply that is not a JSON
            // object makes this parse throw.
            return@withContext uploadVoiceMessageBody(text)
        }
    }

    /** Voice-message audio bytes (`GET /households/{id}/voice-messages/{messageId}/audio`). */
    suspend fun voiceMessageAudio(householdId: String, id: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // The message id is inserted unencoded, unlike deleteMemory.
            val req = Request.Builder().url(baseUrl + "/households/$householdId/voice-messages/$id/audio")
                .get()
                .withDeviceToken().build()
            // runCatching swallows every failure, including I/O errors, so callers get null both
            // for a non-2xx status and for an exception. bytes() loads the whole audio into
            // memory.
            runCatching {
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            }.getOrNull()
        }

    /** Delete a voice message (`DELETE /households/{id}/voice-messages/{messageId}`). */
    suspend fun deleteVoiceMessage(householdId: String, id: String) = withContext(Dispatchers.IO) {
        // An HTTP DELETE on the single message path.
        val req = Request.Builder().url(baseUrl + "/households/$householdId/voice-messages/$id")
            .delete()
            .withDeviceToken().build()
        // There is no 403 mapping, so every non-2xx status throws.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The message names only the status, and no body is attached.
                throw ApiHttpException(resp.code, "DELETE voice-message -> ${resp.code}")
            }
        }
    }

    // ─── Internal HTTP helpers ────────────────────────────────────────────────

    /** POST to [path] with [payload] as JSON body; discards response body. Throws on non-2xx. */
    private suspend inline fun <reified B> postUnit(path: String, payload: B) {
        // Because the function is inline with reified B, the payload serializer is resolved from
        // the static type at each call site. That is how the Map in setSosEnabled gets a
        // serializer.
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            // serializersModule.serializer<B>() also covers built-in types, such as maps and
            // lists, that have no generated serializer of their own.
            val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
            // Every caller's path is appended to baseUrl unchanged.
            val req = Request.Builder().url("$baseUrl$path").post(body).withDeviceToken().build()
            // The success body is never read.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The failure body, with null mapped to "".
                    val s = resp.body?.string() ?: ""
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", s)
                }
            }
        }
    }

    /**
     * The shared read path. It decodes into reified T and maps the two denial bodies before the
     * generic status check.
     */
    private suspend inline fun <reified T> get(path: String): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // The device token header is added only when it is set at build time.
        val req = Request.Builder().url("$baseUrl$path").get().withDeviceToken().build()
        // The response is closed on every path.
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            if (resp.code == 403) {
                // A 403 body that does not parse gives null.
                val parsed = runCatching { json.decodeFromString(DomainAccessDeniedBody.serializer(), s) }.getOrNull()
                // A null parse result makes this comparison false, and a true result smart-casts
                // parsed to non-null.
                if (parsed?.error == "domain_access_revoked") {
                    throw DomainAccessDeniedException(parsed.domain)
                }
                // Substring match on the quoted token anywhere in the body.
                if (s.contains("\"health_not_shared\"")) {
                    throw HealthNotSharedException()
                }
            }
            // Failure with the reply text in the message and no body argument.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $s")
            // A 2xx reply whose JSON does not fit T throws a serialization exception.
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }

    /**
     * The shared JSON POST. Unlike get, there is no 403 mapping, and every non-2xx status throws
     * ApiHttpException with the text in both the message and body.
     */
    private suspend inline fun <reified B, reified T> post(path: String, payload: B): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // Encoded through the reified serializer for B, with null properties left out.
        val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
        // JSON POST with the device token header when it is set.
        val req = Request.Builder().url("$baseUrl$path").post(body).withDeviceToken().build()
        // One body read serves both outcomes.
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            // A 403 is handled like any other failure.
            if (!resp.isSuccessful) {
                // The reply text goes into the message and into body.
                throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $s", s)
            }
            // Decodes into T only after a 2xx status.
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }

    /**
     * Like post but with PUT. On failure no body argument is passed, so the reply text appears
     * only in the message.
     */
    private suspend inline fun <reified B, reified T> put(path: String, payload: B): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // The payload serializer comes from the reified type B.
        val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
        // PUT with the device token header when it is set.
        val req = Request.Builder().url("$baseUrl$path").put(body).withDeviceToken().build()
        // The response is closed by use.
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            // Every non-2xx status throws, including 403.
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "PUT $path -> ${resp.code}: $s")
            // Decodes into T.
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }
}

/** Server's 403 body when a domain read is denied. */
@Serializable
private data class DomainAccessDeniedBody(
    val error: String = "",
    val domain: String = "",
)

/**
 * File-private and used in this file only by uploadVoiceMessageBody. A tree parse keeps every key,
 * so ignoreUnknownKeys does not change its result.
 */
private val familyNetJson = Json { ignoreUnknownKeys = true }

/**
 * Parse `POST /households/{id}/voice-messages` JSON into a [VoiceMessage], unwrapping a single
 * `{message: {...}}` envelope when present, and accepting either `sentAt` or `createdAt`.
 * The sender becomes the message's memberName and the send time its recordedAt.
 */
private fun FamilyApi.uploadVoiceMessageBody(text: String): VoiceMessage {
    // A body that is not JSON, or whose root is not an object, throws here, and the error leaves
    // uploadVoiceMessage.
    val root = familyNetJson.parseToJsonElement(text).jsonObject
    // {"message":{"messageId":"m1"}} reads the inner object, while {"messageId":"m1"} reads the
    // root. A message key holding a non-object throws. A JSON null field gives the text "null"
    // through content, but gives null for situationTag through contentOrNull.
    val obj = root["message"]?.jsonObject ?: root
    // Absent fields fall back rather than fail: id, member, sender, role, kind and time become "",
    // and a missing or non-integer bytes becomes 0.
    return VoiceMessage(
        id = obj["messageId"]?.jsonPrimitive?.content ?: "",
        memberId = obj["memberId"]?.jsonPrimitive?.content ?: "",
        memberName = obj["sender"]?.jsonPrimitive?.content ?: "",
        memberRole = obj["memberRole"]?.jsonPrimitive?.content ?: "",
        kind = obj["kind"]?.jsonPrimitive?.content ?: "",
        recordedAt = obj["sentAt"]?.jsonPrimitive?.content ?: obj["createdAt"]?.jsonPrimitive?.content ?: "",
        bytes = obj["bytes"]?.jsonPrimitive?.longOrNull ?: 0,
        situationTag = obj["situationTag"]?.jsonPrimitive?.contentOrNull,
    )
}
