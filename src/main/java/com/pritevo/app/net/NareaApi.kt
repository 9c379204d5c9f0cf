/*
 * Wraps the backend's household, health, shield, memory, AI and companion endpoints as suspend
 * functions that share one OkHttp setup. Nearly every call takes the same path: it builds a
 * Request on baseUrl, adds the device token through withDeviceToken, and executes it blocking
 * inside withContext(Dispatchers.IO). It then reads the body as text, throws on a non-2xx status
 * and otherwise decodes the text with the shared json instance. Clients derived from the base
 * client differ only in timeouts: reclassifyClient for reclassification, searchClient for memory
 * search, and one-off clients for calls that need a total call budget. Several health uploads
 * check HealthConsentGate before sending anything, and the private reified helpers post and
 * postUnit carry the same request pattern for arbitrary body types.
 */
package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.family.profile.ProfileResponse
import com.pritevo.app.reminder.ReminderStatsBody
import com.pritevo.app.shield.pack.PackTooLargeException
import com.pritevo.app.voicemessage.VoiceMessagesResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Byte cap for manifest.json: 64 * 1024 = 65,536 bytes. getSharedPackBytes throws
 * PackTooLargeException once the declared or streamed size goes past it.
 */
private const val SHARED_PACK_MANIFEST_MAX_BYTES = 64 * 1024L
/**
 * Byte cap for manifest.sig, 1,024 bytes, enforced the same way as the manifest cap.
 */
private const val SHARED_PACK_SIGNATURE_MAX_BYTES = 1024L

// Encoder used only to measure the size of a reclassify request body; nulls are omitted.
private val reclassifySizeJson = Json { explicitNulls = false }

/**
 * Returns the size in encoded UTF-8 bytes, not characters, of the JSON that reclassifySizeJson
 * produces for these rows and this language. Each "é" in a row's text adds 2 to the count, and
 * null properties are dropped before counting, so they add nothing.
 */
fun reclassifyBodyBytes(rows: List<ReclassifyRequestRow>, hostLanguage: String): Int =
    reclassifySizeJson
        .encodeToString(ReclassifyBody.serializer(), ReclassifyBody(rows, hostLanguage))
        .toByteArray(Charsets.UTF_8)
        .size

/**
 * Client for the shield and AI endpoints. Requests carry the device token.
 * Each request builder passes through withDeviceToken before build(), so every call here carries
 * whatever that adds.
 */
class NareaApi(
    baseUrl: String = ApiConfig.BASE_URL,
    // Optional dynamic token lookup; takes precedence over [deviceToken].
    private val deviceTokenProvider: (() -> String?)? = null,
) {
    /**
     * Every path below is appended with its own leading "/", so trailing slashes are stripped here
     * once. A base ending in "/" or "//" therefore never produces an empty path segment.
     */
    internal val baseUrl: String = baseUrl.trimEnd('/')
    // Static fallback token, used when deviceTokenProvider is unset or returns null.
    var deviceToken: String? = null
    /**
     * The base client has 15 s connect and read timeouts and no overall call timeout. Clients
     * built from it with newBuilder() keep its interceptor and, as OkHttp does, share its
     * connection pool and dispatcher. The derived clients below and the one-off clients in
     * medicationsTakenToday and getSharedPackBytes therefore reuse its connections.
     */
    internal val client = OkHttpClient.Builder()
        // Shared base client: every request goes through AppInfoInterceptor.
        // searchClient / reclassifyClient below derive their own timeouts from it.
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Photo-reclassification client: a longer read and call budget so a slow
    // reclassification can finish instead of timing out.
    private val reclassifyClient = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()

    /**
     * This codec handles every request and response in this class. ignoreUnknownKeys lets decoding
     * skip fields the response types don't declare. explicitNulls = false leaves null properties
     * out of encoded bodies and lets absent nullable fields decode as null. encodeDefaults = true
     * still writes non-null properties that equal their declared defaults.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * Content type for every JSON body; photo uploads use image/jpeg instead.
     */
    internal val JSON = "application/json".toMediaType()

    // Timeouts for shared pack reads: small JSON reads vs. heavier file pulls.
    internal var sharedPackSmallTimeoutMs: Long = 60_000L
    /**
     * getSharedPackBytes applies these as the total call budget: 60 s for the manifest and
     * signature, and 180 s for the pack files that sharedPackFile pulls. Both are mutable and read
     * when each download starts, so a change affects only later downloads.
     */
    internal var sharedPackFileTimeoutMs: Long = 180_000L

    // Search-only client with short 3s connect and read timeouts.
    private val searchClient = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // Adds the X-Device-Token header: the provider's token if it yields one,
    // otherwise the static deviceToken; no header when neither is set.
    internal fun Request.Builder.withDeviceToken(): Request.Builder {
        // The provider runs on every request, so a new token takes effect on the next call.
        // Example: provider returns null and deviceToken is "t1" gives header "t1". Provider
        // returns "t2" gives "t2" whatever deviceToken holds. No provider and a null deviceToken
        // gives no header.
        val token = deviceTokenProvider?.invoke() ?: deviceToken
        // With no token the builder comes back unchanged, and the request goes out without
        // X-Device-Token.
        return if (token != null) this.addHeader("X-Device-Token", token) else this
    }


    /**
     * Creates a household and decodes the server's reply. The status checks run in order: 402
     * becomes NoSeatsAvailableException, and any other non-2xx becomes IllegalStateException
     * quoting the status and body. A 2xx body that doesn't match CreateHouseholdResponse throws
     * from the decoder.
     */
    suspend fun createHousehold(parentName: String, sponsorHouseholdId: String? = null): CreateHouseholdResponse =
        withContext(Dispatchers.IO) {
            val payload = CreateHouseholdBody(
                parentName = parentName,
                // null for a self-registered family; otherwise the sponsoring household's id.
                sponsorHouseholdId = sponsorHouseholdId,
            )
            // With explicitNulls off, a null sponsorHouseholdId is left out of the JSON instead of
            // being sent as null.
            val body = json.encodeToString(CreateHouseholdBody.serializer(), payload)
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$baseUrl/households")
                .post(body)
                .withDeviceToken()
                .build()
            // The body is read before any status check so that the error messages can quote it.
            // use closes the response on every path, including the throwing ones.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // 402 = no seats available: surface a typed error instead of a generic one.
                if (resp.code == 402) throw NoSeatsAvailableException()
                if (!resp.isSuccessful) error("POST /households -> ${resp.code}: $text")
                json.decodeFromString(CreateHouseholdResponse.serializer(), text)
            }
        }

    // ── Host pairing ─────────────────────────────────────────────────────────
    // A host redeems a host-invite code, giving their name and relationship.
    suspend fun redeemHost(code: String, name: String, relationship: String?): RedeemHostResponse =
        withContext(Dispatchers.IO) {
            // A null relationship is omitted from the encoded body.
            val payload = RedeemHostBody(code, name, relationship)
            val body = json.encodeToString(RedeemHostBody.serializer(), payload)
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$baseUrl/pairing/redeem-host")
                .post(body)
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Unlike createHousehold, this failure keeps the status in
                    // NareaHttpException.code and the raw text in its body field. Callers can
                    // branch on the code without parsing the message.
                    throw NareaHttpException(resp.code, "POST /pairing/redeem-host -> ${resp.code}", text)
                }
                json.decodeFromString(RedeemHostResponse.serializer(), text)
            }
        }

    /** `POST /households/:id/host-invite`: creates a host-invite code for the household. */
    suspend fun createHostInvite(householdId: String): HostInviteResponse =
        withContext(Dispatchers.IO) {
            // The endpoint takes no parameters, but the call still posts a JSON-encoded EmptyBody
            // with the JSON content type.
            val body = json.encodeToString(EmptyBody.serializer(), EmptyBody())
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/host-invite")
                .post(body)
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw NareaHttpException(resp.code, "POST host-invite -> ${resp.code}", text)
                }
                json.decodeFromString(HostInviteResponse.serializer(), text)
            }
        }

    /**
     * Sends the JPEG bytes themselves as the body, with no JSON wrapper. Nothing is returned, and
     * a non-2xx status throws IllegalStateException quoting the body text.
     */
    suspend fun uploadPhoto(householdId: String, jpegBytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/photo")
                .post(body)
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error("POST .../photo -> ${resp.code}: $text")
            }
        }
    }

    /**
     * Uses the same path as setPlan, with a GET. The reply is decoded as PlanInfo, and a non-2xx
     * status throws with the status and body.
     */
    suspend fun getPlan(householdId: String): PlanInfo =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/households/$householdId/plan"
            val req = Request.Builder()
                .url(url)
                .get()
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error("GET .../plan -> ${resp.code}: $text")
                json.decodeFromString(PlanInfo.serializer(), text)
            }
        }

    /**
     * Goes through the generic post helper, so a non-2xx status throws IllegalStateException
     * quoting the body. Either argument may be null and is then omitted. Example: setPlan(id,
     * addShieldSeats = 2) sends only the seats field.
     */
    suspend fun setPlan(
        householdId: String,
        planTier: String? = null,
        addShieldSeats: Int? = null,
    ): PlanInfo =
        post<SetPlanBody, PlanInfo>("/households/$householdId/plan", SetPlanBody(planTier, addShieldSeats))

    /**
     * Posts the step count for a date to the household's health-sync
     * endpoint, together with this device's timezone id. Throws on a
     * non-success response.
     */
    suspend fun syncSteps(
        householdId: String,
        dateEpochMillis: Long,
        stepCount: Int,
        activityMinutes: Int? = null,
    ) {
        // Without health consent nothing is uploaded; return silently.
        if (!HealthConsentGate.allowed()) return
        // The timezone id is read from the device when this call runs, so it reflects the zone at
        // sync time, not when the steps were counted.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/health-sync")
                .post(
                    json.encodeToString(
                        HealthSyncBody.serializer(),
                        HealthSyncBody(dateEpochMillis, stepCount, activityMinutes,
                            ZoneId.systemDefault().id),
                    ).toRequestBody(JSON)
                )
                .withDeviceToken()
                .build()
            // The response body is read only on failure, to build the error message; a success
            // body is discarded.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST /households/$householdId/health-sync -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Sends [zoneId] to the household's host-timezone endpoint.
     * Throws on a non-success response.
     */
    suspend fun syncHostTimezone(householdId: String, zoneId: String) {
        // zoneId is sent exactly as given. syncSteps reads the device zone itself instead.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/host-timezone")
                .post(
                    json.encodeToString(
                        HostTimezoneBody.serializer(),
                        HostTimezoneBody(zoneId),
                    ).toRequestBody(JSON)
                )
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST /households/$householdId/host-timezone -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Logs that [medicationId] was taken, without a time or slot.
     * Throws on a non-success response.
     */
    suspend fun logMedicationTaken(householdId: String, medicationId: Int) {
        // Same gate as the sync: no consent → don't transmit the dose event,
        // and keep this a silent best-effort log rather than throwing.
        if (!HealthConsentGate.allowed()) return
        // Only the medication id is sent. logMedicationDose posts to the same endpoint and adds
        // the taken time and the slot.
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/medication-taken")
                .post(
                    json.encodeToString(
                        MedicationTakenBody.serializer(),
                        MedicationTakenBody(medicationId),
                    ).toRequestBody(JSON)
                )
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST /households/$householdId/medication-taken -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Logs a dose taken at [takenAtMillis] for the given slot and returns
     * the response code and body as an [HttpStatus] instead of throwing.
     */
    suspend fun logMedicationDose(
        householdId: String,
        medicationId: Int,
        takenAtMillis: Long,
        slotDay: String,
        slotTime: String,
    ): HttpStatus {
        // Same gate as logMedicationTaken: without consent the timed dose event is not sent.
        if (!HealthConsentGate.allowed()) throw IOException("Health consent not granted")
        // Runs only after the consent gate above, which throws IOException. Callers therefore get
        // the same exception type as for a transport failure from execute(), instead of the silent
        // return of logMedicationTaken.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/medication-taken")
                .post(
                    json.encodeToString(
                        MedicationTakenBody.serializer(),
                        MedicationTakenBody(medicationId, takenAtMillis, slotDay, slotTime),
                    ).toRequestBody(JSON)
                )
                .withDeviceToken()
                .build()
            // Any HTTP status, including 4xx and 5xx, comes back as HttpStatus for the caller to
            // judge; only transport failures from execute() or missing health consent throw.
            client.newCall(req).execute().use { resp ->
                HttpStatus(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    /**
     * Reports the given slot as missed. Same status handling as
     * [logMedicationDose].
     */
    suspend fun reportMedicationMissed(
        householdId: String,
        medicationId: Int,
        slotDay: String,
        slotTime: String,
    ): HttpStatus {
        // The body carries the medication id and the slot day and time. As in logMedicationDose, a
        // 409 or 500 returns normally inside HttpStatus, and only transport failures throw.
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/medication-missed")
                .post(
                    json.encodeToString(
                        MedicationMissedBody.serializer(),
                        MedicationMissedBody(medicationId, slotDay, slotTime),
                    ).toRequestBody(JSON)
                )
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                HttpStatus(resp.code, resp.body?.string().orEmpty())
            }
        }
    }

    /**
     * Fetches the medications taken today for [householdId], using a call
     * timeout of [timeoutMs] (2.5 s by default).
     *
     * Throws on a non-success response or a decoding failure.
     */
    suspend fun medicationsTakenToday(householdId: String, timeoutMs: Long = 2500): List<TakenTodayDto> =
        withContext(Dispatchers.IO) {
            // A one-off client gives only this call a total budget. With timeoutMs = 2500,
            // connecting, sending and reading must finish within 2.5 s, or execute() throws
            // InterruptedIOException.
            val tightClient = client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            val req = Request
                .Builder()
                .url("$baseUrl/households/$householdId/medications/taken-today")
                .get()
                .withDeviceToken()
                .build()
            tightClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The error message carries only the status, not the body text.
                    error("GET .../taken-today -> ${resp.code}")
                }
                // The reply is a wrapper, and only its taken list is returned; an empty list comes
                // back as is.
                json.decodeFromString(TakenTodayListDto.serializer(), body).taken
            }
        }

    /** Fetches the household's profile. */
    suspend fun getFullProfile(householdId: String): ProfileResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/profile"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // check() throws IllegalStateException with the status and body, the same failure type
            // that error() raises in the other methods.
            check(resp.isSuccessful) { "GET .../profile -> ${resp.code}: $body" }
            json.decodeFromString(ProfileResponse.serializer(), body)
        }
    }

    /** Fetches the household's medications. */
    suspend fun getMedications(householdId: String): MedicationsResponse = withContext(Dispatchers.IO) {
        // Same shape as getFullProfile: a GET, a check on the status, then decoding as
        // MedicationsResponse.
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
        // Nothing is decoded on success: the call either returns Unit or throws
        // IllegalStateException with the status and body.
        val path = "/households/$householdId/requests"
        // senderKnown defaults to false and is still sent, because encodeDefaults is on. Null
        // sender fields and a null severity are omitted.
        val payload = CreateRequestBody(category, channel, senderName, senderPhone, severity, senderKnown)
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(CreateRequestBody.serializer(), payload).toRequestBody(JSON))
            .withDeviceToken()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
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
            // A null message is sent through orEmpty(), so the message field is always present in
            // the body.
            val payload = SosBody(message = message.orEmpty())
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(SosBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error("POST $path -> ${resp.code}: $body")
                // Returns null when the decoded reply has no request object. A non-2xx status
                // throws before any decoding.
                json.decodeFromString(SosCreatedResponse.serializer(), body).request?.id
            }
        }

    /** Grant or revoke consent to share the location. */
    suspend fun setLocationConsent(householdId: String, granted: Boolean) = withContext(Dispatchers.IO) {
        // Granting and revoking use the same endpoint; only the granted flag in the body differs.
        val path = "/households/$householdId/location-consent"
        val payload = LocationConsentBody(granted)
        val req = Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(LocationConsentBody.serializer(), payload).toRequestBody(JSON))
            .withDeviceToken()
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
            }
        }
    }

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
        // The path and payload are built on the caller's dispatcher, and only the network call
        // moves to IO. This request does not consult HealthConsentGate.
        val path = "/households/$householdId/health-consent"
        val payload = HealthConsentBody(granted, source, version)
        withContext(Dispatchers.IO) {
            client.newCall(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(HealthConsentBody.serializer(), payload).toRequestBody(JSON))
                        .withDeviceToken()
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Current health consent status of the household. */
    suspend fun getHealthConsent(householdId: String): HealthConsentStatus = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder()
                .url("$baseUrl/households/$householdId/health-consent")
                .get()
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // The error message omits the body. On success only the consent field of the decoded
            // wrapper is returned.
            if (!resp.isSuccessful) error("GET .../health-consent -> ${resp.code}")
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
        // Goes through the generic post helper, so a non-2xx status throws IllegalStateException
        // quoting the body. The acknowledgement is decoded and reduced to its stop flag.
        val ack = post<EmergencyLocationBody, EmergencyLocationAck>(
            "/households/$householdId/requests/$requestId/location",
            report,
        )
        return ack.stop
    }

    /**
     * Sends a message to the host: free text, optionally tied to a medication (`medicationId`).
     */
    suspend fun sendHostMessage(householdId: String, message: String, medicationId: Int? = null) {
        // A null medicationId is left out of the JSON, so the body then carries only the text.
        val path = "/households/$householdId/message"
        val payload = HostMessageBody(message, medicationId)
        withContext(Dispatchers.IO) {
            client.newCall(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(HostMessageBody.serializer(), payload).toRequestBody(JSON))
                        .withDeviceToken()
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
        // Posts an EmptyBody and checks only the status; any reply body is ignored on success.
        val path = "/households/$householdId/test-push"
        val payload = EmptyBody()
        withContext(Dispatchers.IO) {
            client.newCall(
                    Request.Builder()
                        .url(baseUrl + path)
                        .post(json.encodeToString(EmptyBody.serializer(), payload).toRequestBody(JSON))
                        .withDeviceToken()
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** POST /households/{hh}/push-tokens — register this device's FCM token for the member. */
    suspend fun registerPushToken(householdId: String, memberId: String, fcmToken: String): Unit =
        postUnit("/households/$householdId/push-tokens",
            PushTokenBody(memberId, fcmToken))

    /** POST /households/{hh}/members/{m}/remove — removes a member from the household. */
    suspend fun removeMember(householdId: String, memberId: String): Unit =
        postUnit("/households/$householdId/members/$memberId/remove",
            EmptyBody())

    /** POST /households/{hh}/disconnect — disconnects the household. */
    suspend fun disconnectHousehold(householdId: String): Unit =
        postUnit("/households/$householdId/disconnect", EmptyBody())

    /**
     * POST /households/{hh}/shield-status — reports whether the shield is active and which
     * [channels] are open, with the optional [lastSeenAt] time, per-protection states
     * ([protections]), off causes ([offCause]) and the time of the check ([checkedAt]).
     */
    suspend fun reportShieldStatus(
        householdId: String,
        active: Boolean,
        channels: List<String>,
        lastSeenAt: Long? = null,
        protections: Map<String, String>? = null,
        offCause: Map<String, String>? = null,
        checkedAt: Long? = null,
    ): Unit =
        postUnit("/households/$householdId/shield-status",
            ShieldStatusBody(active, channels, lastSeenAt, protections, offCause, checkedAt))

    /** POST /households/{hh}/voice-status — reports whether the member has a voiceprint and the result of its check. */
    suspend fun reportVoiceStatus(householdId: String, hasVoiceprint: Boolean, check: String): Unit =
        postUnit("/households/$householdId/voice-status",
            VoiceStatusBody(hasVoiceprint, check))

    /** POST /households/{hh}/reminder-stats — uploads the device-side reminder statistics. */
    suspend fun reportReminderStats(householdId: String, body: ReminderStatsBody): Unit =
        postUnit("/households/$householdId/reminder-stats", body)


    /**
     * wellbeing and notes may be null and are then omitted from the body. A non-2xx status throws
     * IllegalStateException with the body text.
     */
    suspend fun sendWellness(
        householdId: String,
        sleepQuality: String,
        wellbeing: String?,
        notes: String?,
    ) {
        val path = "/households/$householdId/wellness"
        // The payload is built before the consent check, but the request is only sent once the
        // gate passes.
        val payload = WellnessBody(
            sleepQuality = sleepQuality,
            wellbeing = wellbeing,
            notes = notes,
        )
        // Nothing is sent unless health consent is currently granted.
        if (!HealthConsentGate.allowed()) return
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url("$baseUrl$path")
                    .post(json.encodeToString(WellnessBody.serializer(), payload).toRequestBody(JSON))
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
     * Escalate a wellness anomaly to the household (POST /wellness-alert).
     * Throws if the request is not successful.
     */
    suspend fun sendWellnessAlert(
        householdId: String,
        seniorName: String,
        anomalyLevel: String = "HIGH",
        reason: String? = null,
    ) {
        // anomalyLevel defaults to "HIGH" in the Kotlin signature, so a caller that omits it still
        // sends that level. A null reason is left out.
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
        // Decodes the whole reply as CircleResponse. A non-2xx status throws with the status and
        // body text.
        val url = "$baseUrl/households/$householdId/circle"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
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
        // items are encoded as a JSON array in list order, and the decoded GroceryListResponse is
        // returned.
        val path = "/households/$householdId/grocery-list"
        val payload = GroceryListBody(memberId = memberId, items = items)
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
        // Read-only GET decoded as CareCircleGrantsResponse; setCareCircleGrant posts to the same
        // path to change a grant.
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
        // Read-only GET decoded as CareCircleAccessLogResponse; a non-2xx status throws with the
        // body text.
        val url = "$baseUrl/households/$householdId/care-circle/access-log"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build())
            .execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("GET /care-circle/access-log -> ${resp.code}: $body")
                json.decodeFromString(CareCircleAccessLogResponse.serializer(), body)
            }
    }

    /** Imposta (`active` = true) o revoca (`active` = false) il grant di un
     *  membro del circolo di cura su un dominio della household. */
    suspend fun setCareCircleGrant(householdId: String, granteeMemberId: String, domain: String, active: Boolean) {
        // One POST covers both directions; the active flag in the body selects setting or
        // revoking.
        val path = "/households/$householdId/care-circle/grants"
        val body = SetCareCircleGrantBody(granteeMemberId, domain, active)
        withContext(Dispatchers.IO) {
            val reqBody = json.encodeToString(SetCareCircleGrantBody.serializer(), body)
                .toRequestBody(JSON)
            client.newCall(Request.Builder().url("$baseUrl$path").post(reqBody).withDeviceToken().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Invia il vettore di una minaccia e restituisce la risposta del
     *  backend. Lancia un'eccezione su HTTP non-2xx o JSON malformato. */
    suspend fun reportThreatVector(
        embedding: List<Float>,
        category: String,
        band: String,
        locale: String,
        householdId: String,
    ): ThreatVectorResponse =
        post<ThreatVectorBody, ThreatVectorResponse>(
            "/threats/vectors",
            ThreatVectorBody(embedding, category, band, locale, householdId),
        )

    /**
     * since is an epoch-millisecond value placed straight into the query string. The reply is
     * decoded as ImmunizationsResponse.
     */
    suspend fun getImmunizations(sinceEpochMs: Long): ImmunizationsResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/threats/immunizations?since=$sinceEpochMs"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                error("GET /threats/immunizations -> ${resp.code}: $text")
            }
            json.decodeFromString(ImmunizationsResponse.serializer(), text)
        }
    }

    /**
     * stage goes into the query string as given, so callers pass a value that is valid there
     * without encoding.
     */
    suspend fun getShieldRules(stage: String): ShieldRulesResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/shield/rules?stage=$stage"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                error("GET /shield/rules -> ${resp.code}: $text")
            }
            json.decodeFromString(ShieldRulesResponse.serializer(), text)
        }
    }

    /**
     * The caller builds the whole body. Only the status is checked, and a success body is ignored.
     */
    suspend fun reportShadow(body: ShadowReportBody) {
        val path = "/shield/shadow"
        withContext(Dispatchers.IO) {
            val reqBody = json.encodeToString(ShadowReportBody.serializer(), body)
                .toRequestBody(JSON)
            client.newCall(Request.Builder().url("$baseUrl$path").post(reqBody).withDeviceToken().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /**
     * Returns the manifest bytes exactly as received, or null on 204. The result is capped at
     * 65,536 bytes and bounded by the small-read call timeout.
     */
    suspend fun sharedPackManifest(): ByteArray? = withContext(Dispatchers.IO) {
        getSharedPackBytes("manifest.json", SHARED_PACK_MANIFEST_MAX_BYTES, sharedPackSmallTimeoutMs)
    }

    /** Firma del manifest come testo ISO-8859-1, o null se non disponibile. */
    suspend fun sharedPackSignature(): String? = withContext(Dispatchers.IO) {
        val bytes = getSharedPackBytes("manifest.sig", SHARED_PACK_SIGNATURE_MAX_BYTES, sharedPackSmallTimeoutMs)
        // ISO-8859-1 maps each byte to exactly one char, so the string has as many characters as
        // there were bytes and converts back to the same bytes.
        bytes?.let { String(it, Charsets.ISO_8859_1) }
    }


    /**
     * Downloads a shared shield pack. Returns null on 204 (no pack), throws
     * [ShieldPackHttpException] on other failures and [PackTooLargeException]
     * once the declared or streamed size exceeds [cap].
     */
    internal fun getSharedPackBytes(relativePath: String, cap: Long, timeoutMs: Long): ByteArray? {
        // relativePath is appended under shield/shared-pack/. sharedPackFile passes
        // "<version>/<name>", for example "3/" followed by a manifest file name.
        val url = "$baseUrl/shield/shared-pack/$relativePath"
        // The one-off client sets timeoutMs as the budget for the whole call. The base client's 15
        // s connect and read limits still apply to each step.
        val call = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        return call.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { response ->
            if (response.code == 204) return@use null
            if (!response.isSuccessful) throw ShieldPackHttpException(response.code)
            // A 2xx response without a body is treated as an HTTP failure and carries the success
            // code.
            val body = response.body ?: throw ShieldPackHttpException(response.code)
            // contentLength() is -1 when no length is sent. That never exceeds the cap, so such
            // responses rely on the check while streaming.
            if (body.contentLength() > cap) throw PackTooLargeException()
            val stream = ByteArrayOutputStream()
            // Reads in 32,768-byte chunks and checks the running total after each write. With full
            // reads, a 70,000-byte body against the 65,536 cap passes the first two chunks
            // (exactly 65,536 is allowed) and fails on the third.
            val buffer = ByteArray(32768)
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    stream.write(buffer, 0, read)
                    // The content length may be missing or wrong, so the cap is checked while streaming too.
                    if (stream.size() > cap) throw PackTooLargeException()
                }
            }
            // Only bodies within the cap reach this point, and the whole file is returned as one
            // array.
            stream.toByteArray()
        }
    }

    /**
     * Returns the status code of any reply, 2xx or not, without reading the body. bodyJson is sent
     * unchanged, as already-serialized JSON.
     */
    suspend fun postShieldPackShadow(bodyJson: String): Int =
        withContext(Dispatchers.IO) {
            val url = "$baseUrl/shield/pack/shadow"
            val req = Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { it.code }
        }

    /**
     * Sends all prefixes in one request and decodes UrlCheckResponse. A non-2xx status throws with
     * the body text.
     */
    suspend fun checkUrlPrefixes(prefixes: List<String>): UrlCheckResponse {
        val path = "/shield/url-check"
        val payload = UrlCheckBody(prefixes)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(UrlCheckBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: $body")
                }
                json.decodeFromString(UrlCheckResponse.serializer(), body)
            }
        }
    }

    /**
     * Confirm one stored memory.
     */
    suspend fun confirmMemory(userId: String, memoryId: String) {
        // The memory id goes into the path, and the user id goes into the body.
        val path = "/ai/memory/$memoryId/confirm"
        val payload = ConfirmMemoryBody(userId)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(ConfirmMemoryBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    // The body is read only for the error message; a success body is ignored.
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

    /**
     * Answer-quality feedback. Throws on a non-2xx response.
     */
    suspend fun recordFeedback(rating: String, messageText: String? = null) {
        // A null messageText is omitted, so the body then carries only the rating.
        val path = "/ai/feedback"
        val payload = FeedbackBody(rating, messageText)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(FeedbackBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

    /** Load stored preferences. */
    suspend fun getPreferences(userId: String): UserPreferences {
        return withContext(Dispatchers.IO) {
            // URLEncoder uses form encoding: a space becomes "+" and "&" becomes "%26". The id
            // therefore cannot split or end the query string.
            val encoded = URLEncoder.encode(userId, "UTF-8")
            val url = "$baseUrl/ai/preferences?userId=$encoded"
            val req = Request.Builder().url(url).get().withDeviceToken().build()
            client.newCall(req).execute().use { response ->
                val b = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("GET /ai/preferences -> ${response.code}: $b")
                }
                // Only the preferences field of the decoded wrapper is returned.
                json.decodeFromString(PreferencesResponse.serializer(), b).preferences
            }
        }
    }

    /**
     * Apply one preference update.
     */
    suspend fun updatePreferences(userId: String, preferences: UserPreferences) {
        // Sends the user id and the full preferences object together; only the status is checked.
        val path = "/ai/preferences"
        val payload = UpdatePreferencesBody(userId, preferences)
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(UpdatePreferencesBody.serializer(), payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    error("POST $path -> ${response.code}: $body")
                }
            }
        }
    }

    /**
     * Unwraps the features field of FeaturesResponse. A non-2xx status throws with the raw body
     * text.
     */
    suspend fun fetchFeatures(householdId: String): FeatureFlags = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/features"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("GET .../features -> ${resp.code}: $raw")
            json.decodeFromString(FeaturesResponse.serializer(), raw).features
        }
    }

    /**
     * The reified post helper takes its response type from the declared return type, here
     * CaregiverCodeResponse, and uses it to pick the decoder.
     */
    suspend fun generateCaregiverCode(householdId: String): CaregiverCodeResponse =
        post("/households/$householdId/caregiver-code", EmptyBody())

    /**
     * Same as generateCaregiverCode, with CarePairingCodeResponse inferred from the return type.
     */
    suspend fun generateCarePairingCode(householdId: String): CarePairingCodeResponse =
        post("/households/$householdId/care-pairing-code", EmptyBody())

    /**
     * The only call that runs on reclassifyClient. Its body is encoded with the shared json, which
     * also writes properties equal to their defaults.
     */
    suspend fun reclassify(
        rows: List<ReclassifyRequestRow>,
        hostLanguage: String,
    ): List<ReclassifyResultRow> = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            ReclassifyBody.serializer(),
            ReclassifyBody(rows, hostLanguage),
        )
        val req = Request.Builder()
            .url("$baseUrl/memory/reclassify")
            .post(body.toRequestBody(JSON))
            .withDeviceToken()
            .build()
        reclassifyClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The failure keeps only the status. The text read above is not passed on, so the
                // exception's body field stays empty.
                throw NareaHttpException(resp.code, "POST /memory/reclassify -> ${resp.code}")
            }
            // Only the rows list of the decoded reply is returned.
            json.decodeFromString(ReclassifyResponse.serializer(), raw).rows
        }
    }

    /**
     * A GET under the memory prefix with the household in the path. The reply is decoded whole as
     * PendingMemoryEditsResponse.
     */
    suspend fun pendingMemoryEdits(householdId: String): PendingMemoryEditsResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/memory/households/$householdId/edits/pending"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("GET /memory/edits/pending -> ${resp.code}: $raw")
            json.decodeFromString(PendingMemoryEditsResponse.serializer(), raw)
        }
    }

    /**
     * Both ids go into the path and the caller's body is posted as is. A non-2xx status throws
     * with the body text.
     */
    suspend fun resolveMemoryEdit(householdId: String, editId: String, body: ResolveMemoryEditBody) {
        val path = "/memory/households/$householdId/edits/$editId/resolve"
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(ResolveMemoryEditBody.serializer(), body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Recherche dans les souvenirs. */
    suspend fun searchMemories(query: String, limit: Int = 5): MemorySearchResponse = withContext(Dispatchers.IO) {
        // The query is form-encoded. Running on searchClient means a slow backend fails with a
        // timeout after 3 s of connecting or reading, instead of waiting 15 s.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "$baseUrl/memory/search?query=$encodedQuery&limit=$limit"
        searchClient.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("GET /memory/search -> ${response.code}: $body")
            json.decodeFromString(MemorySearchResponse.serializer(), body)
        }
    }

    /** Souvenirs partagés d'un foyer. */
    suspend fun getSharedMemories(elderHouseholdId: String, limit: Int = 5): SharedMemoriesResponse =
        withContext(Dispatchers.IO) {
            // elderHouseholdId is a path segment, and limit defaults to 5 in the query string.
            val url = "$baseUrl/memory/shared/$elderHouseholdId?limit=$limit"
            client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) error("GET /memory/shared -> ${response.code}: $body")
                json.decodeFromString(SharedMemoriesResponse.serializer(), body)
            }
        }

    /** Analyse d'un événement de vie en mémoire. */
    suspend fun analyzeJournalEvent(
        eventType: String,
        summary: String,
        importance: Double,
        eventDate: String,
    ): JournalAnalysisResponse = post(
        "/journal/analyze",
        AnalyzeJournalRequest(eventType, summary, importance, eventDate),
    )

    /** Ajoute un événement au journal du foyer, seulement si le consentement santé est accordé. */
    suspend fun addJournalEvent(householdId: String, eventType: String, summary: String) {
        // Both addJournalEvent overloads post to this path and return silently without consent.
        // This one sends no subject field at all.
        val path = "/households/$householdId/profile/journal/events"
        val b = DayStructureJournalEventBody(eventType = eventType, summary = summary)
        if (!HealthConsentGate.allowed()) return
        withContext(Dispatchers.IO) {
            val jsonBody = json.encodeToString(DayStructureJournalEventBody.serializer(), b)
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(jsonBody.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Ajoute un événement au journal avec un sujet, seulement si le consentement santé est accordé. */
    suspend fun addJournalEvent(householdId: String, eventType: String, summary: String, subject: String?) {
        val path = "/households/$householdId/profile/journal/events"
        // A null subject leaves subjectAidantHouseId out of the JSON.
        val b = JournalEventWithSubjectBody(eventType = eventType, summary = summary, subjectAidantHouseId = subject)
        if (!HealthConsentGate.allowed()) return
        withContext(Dispatchers.IO) {
            val jsonBody = json.encodeToString(JournalEventWithSubjectBody.serializer(), b)
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(jsonBody.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
    }

    // Sends one guided turn for the given goal and returns the companion's reply.
    suspend fun guidedTurn(
        householdId: String,
        goal: String,
        history: List<GuidedTurnMessage>,
        profile: Map<String, String>,
        companionName: String?,
    ): GuidedTurnResponse =
        post("/companion/guided-turn", GuidedTurnBody(householdId, goal, history, profile, companionName))

    // Presumed gender for a given name, as reported by the backend; "unknown" if the call fails.
    suspend fun nameGender(name: String, language: String): String =
        runCatching {
            // Any failure, whether transport error, non-2xx status or undecodable body, turns into
            // "unknown". Otherwise the backend's gender string is returned unchanged.
            post<NameGenderBody, NameGenderResponse>("/companion/name-gender", NameGenderBody(name, language)).gender
        }.getOrDefault("unknown")

    // Sync detected activity events to the backend. Sends nothing unless health
    // consent has been granted.
    suspend fun syncActivityEvents(householdId: String, events: List<ActivityEventWire>) {
        val path = "/households/$householdId/activity-events"
        val payload = ActivityEventsSyncBody(events)
        // Consent is checked after the payload is built and before any request; without it the
        // call returns quietly.
        if (!HealthConsentGate.allowed()) return
        withContext(Dispatchers.IO) {
            // encodeToString(payload) uses the reified type to find the serializer for
            // ActivityEventsSyncBody.
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    // On failure the body text is read for the message, and ?: "" covers a
                    // response without a body.
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }

    // Reports the outcome of a proactive check to the backend; throws if the
    // request fails.
    suspend fun postProactiveCheckResult(
        householdId: String,
        triggerId: String,
        checkType: String,
        subject: String?,
        question: String,
        transcript: String,
        companionReply: String?,
        timestamp: Long,
    ) {
        // All check fields go into one body, with subject and companionReply omitted when null.
        // Only the status is checked.
        val path = "/households/$householdId/proactive-check-result"
        val payload = ProactiveCheckResultBody(triggerId, checkType, subject, question, transcript, companionReply, timestamp)
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }

    // Send a batch of companion conversation-log entries to the backend,
    // tagged as coming from a debug build.
    suspend fun postConversationLog(householdId: String, versionCode: Int, entries: List<ConversationLog.Entry>) {
        val path = "/households/$householdId/conversation-log"
        // Each entry is copied field by field into the wire class, so ConversationLog.Entry itself
        // needs no serializer.
        val wire = entries.map {
            ConversationLogWire(it.at, it.conversationId, it.source, it.speaker, it.text, it.verdict)
        }
        // The build label is fixed to "debug" for every batch; versionCode comes from the caller.
        val payload = ConversationLogBody("debug", versionCode, wire)
        withContext(Dispatchers.IO) {
            client.newCall(
                Request.Builder().url(baseUrl + path)
                    .post(json.encodeToString(payload).toRequestBody(JSON))
                    .withDeviceToken()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    error("POST $path -> $code: ${response.body?.string() ?: ""}")
                }
            }
        }
    }


    /**
     * The single most goal-aligned next action for this household ("の次は、これ"), or null when none
     * fits, the endpoint answers with a non-2xx status, or the request fails.
     */
    suspend fun getSpokenAdvice(householdId: String): SpokenAdvice? =
        withContext(Dispatchers.IO) {
            // Every exception inside, whether transport, timeout or decoding, becomes null through
            // getOrNull().
            runCatching {
                val request = Request.Builder()
                    .url("$baseUrl/households/$householdId/spoken-advice")
                    .get()
                    .withDeviceToken()
                    .build()
                // For a non-2xx status, return@withContext leaves the whole block with null
                // directly. use still closes the response, because its cleanup runs on that
                // return.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    // An empty or malformed body makes decoding throw, which runCatching turns
                    // into null as well.
                    json.decodeFromString<SpokenAdviceResponse>(response.body?.string().orEmpty()).advice
                }
            }.getOrNull()
        }

    /**
     * Reports a SpokenAdvice outcome. [accepted] is null when unanswered. [notify] is only sent
     * when true. A non-2xx response throws.
     */
    suspend fun postSpokenAdviceResult(
        householdId: String,
        adviceId: String,
        weekStart: String,
        accepted: Boolean?,
        notify: Boolean = false,
        question: String? = null,
    ) {
        val path = "/households/$householdId/spoken-advice-result"
        // notify.takeIf { it } turns false into null, which explicitNulls = false then drops, so
        // the field only ever appears as true. A null accepted is likewise omitted.
        val payload = SpokenAdviceResultBody(adviceId, weekStart, accepted, notify.takeIf { it }, question)
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("POST $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Posts [payload] as JSON and decodes the response body as [T]; a non-2xx response throws. */
    private suspend inline fun <reified B, reified T> post(path: String, payload: B): T =
        withContext(Dispatchers.IO) {
            // Shared request path for the typed calls: the payload is encoded with the serializer
            // of its reified type B.
            val request = Request.Builder()
                .url(baseUrl + path)
                .post(json.encodeToString(payload).toRequestBody(JSON))
                .withDeviceToken()
                .build()

            // The body is read first so that the IllegalStateException below can quote it.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("POST $path -> ${response.code}: $body")
                }
                // The type argument T comes from the call site. A 2xx body that does not fit T
                // throws from the decoder.
                json.decodeFromString(body)
            }
        }

    /**
     * Pushes one profile section. [data] is a flat string map, serialized as JSON strings.
     * A non-2xx response throws.
     */
    suspend fun publishProfileSection(householdId: String, domain: String, data: Map<String, String>) =
        withContext(Dispatchers.IO) {
            // domain becomes a path segment, and the section is sent with PUT as a flat map of
            // string values.
            val path = "/households/$householdId/profile/$domain"
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(json.encodeToString(ProfileSectionBody(data)).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("PUT $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }

    /** Pushes the observed wake time and its sample count into the observed_rhythm profile section. */
    suspend fun publishObservedRhythm(householdId: String, wakeMinuteOfDay: Int, sampleDays: Int) =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/observed_rhythm"
            // Both numbers become strings to fit the flat map. A wake time of 6:30 over 14 days
            // gives wake_minute "390" (6 × 60 + 30) and sample_days "14".
            val data = mapOf("wake_minute" to wakeMinuteOfDay.toString(), "sample_days" to sampleDays.toString())
            val request = Request.Builder()
                .url(baseUrl + path)
                .put(json.encodeToString(ProfileSectionBody(data)).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("PUT $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }

    suspend fun voiceMessages(householdId: String): VoiceMessagesResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/voice-messages"
        client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("GET .../voice-messages -> ${resp.code}: $body")
            // The reified decodeFromString picks the VoiceMessagesResponse serializer from the
            // type argument.
            json.decodeFromString<VoiceMessagesResponse>(body)
        }
    }

    suspend fun downloadVoiceMessage(householdId: String, id: String): ByteArray? = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/voice-messages/$id/audio"
        // Returns null for a non-2xx status, a missing body or any exception. Otherwise the whole
        // audio body is read into memory.
        runCatching {
            client.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** PUTs [body] as JSON to [path]; throws on a non-2xx response. */
    private suspend inline fun <reified B> putUnit(path: String, body: B) = withContext(Dispatchers.IO) {
        // Same pattern as postUnit, but sends PUT; a non-2xx status throws with the body text.
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .put(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) {
                error("PUT $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
            }
        }
        // The trailing Unit makes withContext yield Unit, whatever the use block returns.
        Unit
    }

    /** POSTs health data only when health consent is granted; otherwise does nothing. */
    private suspend inline fun <reified B> healthPostUnit(path: String, body: B) {
        // Health data goes through postUnit only when consent is granted; otherwise the call
        // returns without a request.
        if (!HealthConsentGate.allowed()) return
        postUnit(path, body)
    }

    /** POST that returns the HTTP status and raw body instead of throwing on a non-2xx response. */
    private suspend inline fun <reified B> postForStatus(path: String, body: B): HttpStatus = withContext(Dispatchers.IO) {
        // Every status, 4xx and 5xx included, comes back inside HttpStatus. Only transport
        // failures from execute() throw.
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .post(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            HttpStatus(resp.code, resp.body?.string().orEmpty())
        }
    }

    /**
     * Posts a reified body and checks only the status. registerPushToken, removeMember,
     * disconnectHousehold and the status-report calls all go through here.
     */
    private suspend inline fun <reified B> postUnit(path: String, body: B) = withContext(Dispatchers.IO) {
        client.newCall(
            Request.Builder().url("$baseUrl$path")
                .post(json.encodeToString(body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
        }
        // The trailing Unit fixes the result type, so the callers declared as returning Unit
        // type-check.
        Unit
    }

    /**
     * Builds a POST carrying the device token and the encoded body, without executing it.
     */
    private inline fun <reified B> request(path: String, body: B): Request =
        Request.Builder()
            .url("$baseUrl$path")
            .post(json.encodeToString(body).toRequestBody(JSON))
            .withDeviceToken()
            .build()

    /**
     * Wire shape of one conversation-log batch, with build set to "debug" by postConversationLog.
     */
    @Serializable
    private data class ConversationLogBody(
        val build: String,
        val versionCode: Int,
        val entries: List<ConversationLogWire>,
    )

    /**
     * Flat wire copy of one ConversationLog.Entry; a null verdict is omitted from the JSON.
     */
    @Serializable
    private data class ConversationLogWire(
        val at: Long,
        val conversationId: String,
        val source: String,
        val speaker: String,
        val text: String,
        val verdict: String?,
    )
}

/**
 * Body for the subject overload of addJournalEvent. subjectAidantHouseId defaults to null, and a
 * null value is left out of the JSON.
 */
@Serializable
private data class JournalEventWithSubjectBody(
    val eventType: String,
    val summary: String,
    val subjectAidantHouseId: String? = null,
)
