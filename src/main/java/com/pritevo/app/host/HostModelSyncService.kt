/*
 * Reads the household's stored communication profile, accessibility profile and consent records,
 * turns them into serializable wire classes and POSTs them as JSON to that household's host-model
 * endpoint. push() is the only entry point. It runs the database reads and the blocking HTTP call
 * on the IO dispatcher and reduces the outcome to a Boolean.
 */
package com.pritevo.app.host

import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Pushes this household's host model — communication profile,
 * accessibility profile and consent records — to the backend.
 */
class HostModelSyncService(
    private val communicationDao: HostCommunicationProfileDao,
    private val accessibilityDao: HostAccessibilityProfileDao,
    private val consentDao: HostConsentDao,
    private val householdId: String,
    private val deviceToken: String,
    private val baseUrl: String = ApiConfig.BASE_URL
) {
    /**
     * One client per service instance, with the app-info interceptor on every call, a 10-second
     * connect timeout and a 20-second read timeout.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val json = Json {
        ignoreUnknownKeys = true
    }
    private val JSON = "application/json".toMediaType()

    /**
     * Returns true on a 2xx response, false on any request failure.
     */
    suspend fun push(): Boolean = withContext(Dispatchers.IO) {
        // A missing communication or accessibility profile comes back as null, and push still
        // sends the rest.
        val communication = communicationDao.get()
        val accessibility = accessibilityDao.get()
        val consent = consentDao.all()

        val body = HostModelWire(
            communicationProfile = communication?.let {
                CommunicationWire(
                    formality = it.formality.name.lowercase(),
                    responseLength = it.responseLength.name.lowercase()
                )
            },
            accessibilityProfile = accessibility?.let {
                AccessibilityWire(cognitiveSupportEnabled = it.cognitiveSupportEnabled)
            },
            consent = consent.map {
                ConsentWire(scope = it.scope.name.lowercase(), status = it.status.name.lowercase())
            }
        )

        // The device token rides in a header, and the household id is placed in the URL path.
        val request = Request.Builder()
            .url("$baseUrl/households/$householdId/host-model")
            .header("X-Device-Token", deviceToken)
            .post(json.encodeToString(HostModelWire.serializer(), body).toRequestBody(JSON))
            .build()

        // A thrown exception becomes false, as does any non-2xx status, and use closes the
        // response either way.
        runCatching {
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    @Serializable
    private data class HostModelWire(
        val communicationProfile: CommunicationWire?,
        val accessibilityProfile: AccessibilityWire?,
        val consent: List<ConsentWire>
    )

    @Serializable
    private data class CommunicationWire(val formality: String, val responseLength: String)

    @Serializable
    private data class AccessibilityWire(val cognitiveSupportEnabled: Boolean)

    @Serializable
    private data class ConsentWire(val scope: String, val status: String)
}
