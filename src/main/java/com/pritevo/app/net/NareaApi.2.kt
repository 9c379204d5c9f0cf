package com.pritevo.app.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(
    internal val baseUrl: String = "https://api.backend.example/api",
    // Optional dynamic token lookup; takes precedence over [deviceToken].
    private val deviceTokenProvider: (() -> String?)? = null,
) {
    // Static fallback token, used when deviceTokenProvider is unset or returns null.
    var deviceToken: String? = null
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

    internal val json = Json {
        // Extra fields in server responses are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        // With explicitNulls off, null fields such as sponsorHouseholdId are left out of the
        // encoded body instead of being sent as null. Absent nullable fields also decode as null.
        explicitNulls = false
    }
    internal val JSON = "application/json".toMediaType()

    // Timeouts for shared pack reads: small JSON reads vs. heavier file pulls.
    private var sharedPackSmallTimeoutMs: Long = 60_000L
    private var sharedPackFileTimeoutMs: Long = 180_000L

    // Search-only client with short 3s connect and read timeouts.
    private val searchClient = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    // Adds the X-Device-Token header: the provider's token if it yields one,
    // otherwise the static deviceToken; no header when neither is set.
    internal fun Request.Builder.withDeviceToken(): Request.Builder {
        // The provider is queried on every request, so a changed token applies to the next call
        // without rebuilding any client.
        val token = deviceTokenProvider?.invoke() ?: deviceToken
        return if (token != null) this.addHeader("X-Device-Token", token) else this
    }


    suspend fun createHousehold(parentName: String, sponsorHouseholdId: String? = null): CreateHouseholdResponse =
        withContext(Dispatchers.IO) {
            val payload = CreateHouseholdBody(
                parentName = parentName,
                // null for a self-registered family; otherwise the sponsoring household's id.
                sponsorHouseholdId = sponsorHouseholdId,
            )
            val body = json.encodeToString(CreateHouseholdBody.serializer(), payload)
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$baseUrl/households")
                .post(body)
                .withDeviceToken()
                .build()
            // execute() blocks the thread, which is why each call runs inside
            // withContext(Dispatchers.IO). use closes the response even when a throw happens.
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
    suspend fun redeemHost(code: String, name: String, relationship: String): RedeemHostResponse =
        withContext(Dispatchers.IO) {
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
                    // A typed exception keeps the status code and raw body apart, so callers can
                    // branch on the code. The plain error() calls elsewhere throw
                    // IllegalStateException.
                    throw NareaHttpException(resp.code, "POST /pairing/redeem-host -> ${resp.code}", text)
                }
                json.decodeFromString(RedeemHostResponse.serializer(), text)
            }
        }

    /** `POST /households/:id/host-invite`: creates a host-invite code for the household. */
    suspend fun createHostInvite(householdId: String): HostInviteResponse =
        withContext(Dispatchers.IO) {
            // OkHttp's post() takes a non-null body, so an encoded EmptyBody is sent.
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

    suspend fun uploadPhoto(householdId: String, jpegBytes: ByteArray) {
        withContext(Dispatchers.IO) {
            // The JPEG bytes are sent as the raw request body, not as multipart.
            val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
            val req = Request.Builder()
                .url("$baseUrl/households/$householdId/photo")
                .post(body)
                .withDeviceToken()
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // On success the response body is read but discarded. Only a non-2xx status
                // raises.
                if (!resp.isSuccessful) error("POST .../photo -> ${resp.code}: $text")
            }
        }
    }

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
                // A body that doesn't match PlanInfo throws a serialization exception rather than
                // returning partial data.
                json.decodeFromString(PlanInfo.serializer(), text)
            }
        }

    suspend fun setPlan(
        householdId: String,
        planTier: String? = null,
        addShieldSeats: Int? = null,
    ): PlanInfo =
        post<SetPlanBody, PlanInfo>("/households/$householdId/plan", SetPlanBody(planTier, addShieldSeats))
}
