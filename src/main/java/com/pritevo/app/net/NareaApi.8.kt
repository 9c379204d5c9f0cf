package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NareaApi(
    baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val json: Json = defaultJson,
) {
    val baseUrl: String = baseUrl.trimEnd('/')

    private val JSON = "application/json; charset=utf-8".toMediaType()

    internal var sharedPackSmallTimeoutMs: Long = 0L

    internal var sharedPackFileTimeoutMs: Long = 0L

    /** Imposta (`active` = true) o revoca (`active` = false) il grant di un
     *  membro del circolo di cura su un dominio della household. */
    suspend fun setCareCircleGrant(householdId: String, granteeMemberId: String, domain: String, active: Boolean) {
        val path = "/households/$householdId/care-circle/grants"
        val body = SetCareCircleGrantBody(granteeMemberId, domain, active)
        // execute() blocks, so the call runs on the IO dispatcher rather than the caller's thread.
        withContext(Dispatchers.IO) {
            val reqBody = json.encodeToString(SetCareCircleGrantBody.serializer(), body)
                .toRequestBody(JSON)
            // use closes the response even when error() throws, releasing the connection.
            client.newCall(Request.Builder().url("$baseUrl$path").post(reqBody).withDeviceToken().build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // error() throws IllegalStateException carrying the status code and server
                    // body, so a caller sees a failed grant change as an exception.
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

    suspend fun sharedPackManifest(): ByteArray? = withContext(Dispatchers.IO) {
        getSharedPackBytes("manifest.json", 65536L, sharedPackSmallTimeoutMs)
    }

    /** Firma del manifest come testo ISO-8859-1, o null se non disponibile. */
    suspend fun sharedPackSignature(): String? = withContext(Dispatchers.IO) {
        val bytes = getSharedPackBytes("manifest.sig", 1024L, sharedPackSmallTimeoutMs)
        // ISO-8859-1 maps each byte to exactly one char, so any signature bytes decode without
        // replacement and can be re-encoded to the same bytes.
        bytes?.let { String(it, Charsets.ISO_8859_1) }
    }

    suspend fun sharedPackFile(version: Int, name: String): ByteArray? = withContext(Dispatchers.IO) {
        // Pack files use their own timeout, while the manifest and signature share
        // sharedPackSmallTimeoutMs.
        getSharedPackBytes("$version/$name", Long.MAX_VALUE, sharedPackFileTimeoutMs)
    }
}
