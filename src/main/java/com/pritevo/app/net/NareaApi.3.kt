package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import java.time.ZoneId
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
    private val baseUrl: String,
    private val client: OkHttpClient,
) {
    /**
     * encodeDefaults sends fields left at their defaults, so MedicationTakenBody(medicationId)
     * still carries its other fields in the JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Posts the step count for a date to the household's health-sync
     * endpoint, together with this device's timezone id. Throws on a
     * non-success response.
     */
    suspend fun syncSteps(
        householdId: String,
        dateEpochMillis: Long,
        stepCount: Int,
        activityMinutes: Int?,
    ) {
        // Without health consent nothing is uploaded; return silently.
        if (!HealthConsentGate.allowed()) return
        // execute() blocks the thread, so the call runs on the IO dispatcher rather than the
        // caller's.
        withContext(Dispatchers.IO) {
            // The zone id is read on every call, so a change of device timezone shows up on the
            // next sync.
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
            // use closes the response even when error() throws; the IllegalStateException carries
            // the status code and body text.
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
        // Not gated on HealthConsentGate, so this always sends.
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
        // The returned HttpStatus is built inside use, after the body has been read and before the
        // response is closed.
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
            // judge; only transport failures from execute() throw.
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
            // newBuilder() shares the connection pool and dispatcher with client; only the call
            // timeout changes. The timeout covers the whole call, including reading the body
            // inside use, so 2500 ms caps connect, request and response together.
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
                    error("GET .../taken-today -> ${resp.code}")
                }
                // ignoreUnknownKeys lets extra server fields through, but a missing required field
                // still throws.
                json.decodeFromString(TakenTodayListDto.serializer(), body).taken
            }
        }

}
