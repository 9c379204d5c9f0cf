package com.pritevo.app.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(
    private val session: SpacecakeSession,
    private val tokenStore: TokenStore,
    /** Backend root URL. */
    private val baseUrl: String = com.pritevo.app.Config.API_BASE,
) {
    private val client: OkHttpClient = OkHttpClient.Builder().build()

    /**
     * ignoreUnknownKeys lets decoding succeed when the backend adds response fields this client
     * does not model.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    private val JSON: MediaType = "application/json".toMediaType()

    /**
     * execute() blocks, so the call runs on Dispatchers.IO.
     */
    suspend fun fetchFeatures(householdId: String): FeatureFlags = withContext(Dispatchers.IO) {
        val url = "$baseUrl/households/$householdId/features"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        // The body is read before the status check so that failures can include the server's text.
        // `use` closes the response either way.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // Non-2xx responses become an IllegalStateException holding the status code and raw
            // body.
            if (!resp.isSuccessful) error("GET .../features -> ${resp.code}: $raw")
            json.decodeFromString(FeaturesResponse.serializer(), raw).features
        }
    }

    suspend fun generateCaregiverCode(householdId: String): CaregiverCodeResponse =
        post("/households/$householdId/caregiver-code", EmptyBody())

    suspend fun generateCarePairingCode(householdId: String): CarePairingCodeResponse =
        post("/households/$householdId/care-pairing-code", EmptyBody())

    suspend fun syncMemory(
        deviceMemoryId: String,
        summary: String,
        tags: List<String>,
        memoryType: String,
        status: String,
        sensitivity: String,
        subject: String,
        predicate: String,
        objectValue: String,
        embedding: List<Float>? = null,
        section: String? = null,
        displayText: String? = null,
        savedAt: Long? = null,
        eventDate: String? = null,
        monthDay: String? = null,
    ): SyncMemoryResponse = withContext(Dispatchers.IO) {
        // Inside withContext, `this` is the CoroutineScope, so the API instance is passed
        // explicitly as this@NareaApi.
        syncMemoryBody(
            deviceMemoryId, summary, tags, memoryType, status, sensitivity, subject, predicate, objectValue,
            embedding, section, displayText, savedAt, eventDate, monthDay, this@NareaApi,
        )
    }

    /** Separate client for reclassification, with a longer read timeout. */
    private val reclassifyClient = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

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
        // Uses reclassifyClient, not client, so this call gets the 120-second read timeout instead
        // of OkHttp's default.
        reclassifyClient.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Throws NareaHttpException carrying the status code so callers can branch on it.
                // Unlike the other calls, the response body is left out of the message.
                throw NareaHttpException(resp.code, "POST /memory/reclassify -> ${resp.code}")
            }
            json.decodeFromString(ReclassifyResponse.serializer(), raw).rows
        }
    }

    suspend fun pendingMemoryEdits(householdId: String): PendingMemoryEditsResponse = withContext(Dispatchers.IO) {
        val url = "$baseUrl/memory/households/$householdId/edits/pending"
        val req = Request.Builder().url(url).get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("GET /memory/edits/pending -> ${resp.code}: $raw")
            json.decodeFromString(PendingMemoryEditsResponse.serializer(), raw)
        }
    }

    suspend fun resolveMemoryEdit(householdId: String, editId: String, body: ResolveMemoryEditBody) {
        val path = "/memory/households/$householdId/edits/$editId/resolve"
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$baseUrl$path")
                .post(json.encodeToString(ResolveMemoryEditBody.serializer(), body).toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // Success is any 2xx status, and the response body is discarded.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    error("POST $path -> ${resp.code}: ${resp.body?.string().orEmpty()}")
                }
            }
        }
    }
}
