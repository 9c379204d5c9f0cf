package com.pritevo.app.family.net

import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Excerpt of FamilyApi: the suspending HTTP helpers (POST without a decoded result,
 * GET, POST and PUT with typed results) that run on the IO dispatcher.
 * It uses the following member declared elsewhere in the class:
 *
 * fun Request.Builder.withDeviceToken(): Request.Builder
 */
class FamilyApi(private val baseUrl: String = "https://api.example") {
    private val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Unknown server fields are ignored, null properties are left out of encoded bodies, and
     * default values are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    // ─── Internal HTTP helpers ────────────────────────────────────────────────

    /** POST to [path] with [payload] as JSON body; discards response body. Throws on non-2xx. */
    private suspend inline fun <reified B> postUnit(path: String, payload: B) {
        // execute() blocks the calling thread, so every call is moved to the IO dispatcher.
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
            val req = Request.Builder().url("$baseUrl$path").post(body).withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // A missing body is reported as an empty string.
                    val s = resp.body?.string() ?: ""
                    throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", s)
                }
            }
        }
    }

    /**
     * Reified inline, so serializer<T>() resolves the concrete response type at each call site.
     */
    private suspend inline fun <reified T> get(path: String): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl$path").get().withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            // The 403 checks run before the generic status check, so a revoked domain or unshared
            // health data raises its own exception; any other 403 falls through to
            // ApiHttpException.
            if (resp.code == 403) {
                // A 403 body of another shape yields null here instead of a decode error.
                val parsed = runCatching { json.decodeFromString(DomainAccessDeniedBody.serializer(), s) }.getOrNull()
                if (parsed?.error == "domain_access_revoked") {
                    throw DomainAccessDeniedException(parsed.domain)
                }
                // Matched as a raw quoted substring of the body, so it works without a schema for
                // that body.
                if (s.contains("\"health_not_shared\"")) {
                    throw HealthNotSharedException()
                }
            }
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $s")
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }

    private suspend inline fun <reified B, reified T> post(path: String, payload: B): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
        val req = Request.Builder().url("$baseUrl$path").post(body).withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $s", s)
            }
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }

    private suspend inline fun <reified B, reified T> put(path: String, payload: B): T = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val body = json.encodeToString(json.serializersModule.serializer<B>(), payload).toRequestBody(JSON)
        val req = Request.Builder().url("$baseUrl$path").put(body).withDeviceToken().build()
        client.newCall(req).execute().use { resp ->
            val s = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "PUT $path -> ${resp.code}: $s")
            json.decodeFromString(json.serializersModule.serializer<T>(), s)
        }
    }
}
