package com.pritevo.app.family.net

import com.pritevo.app.family.profile.PutProfileBody
import com.pritevo.app.family.profile.PutProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Journal and profile calls: each builds a request, runs it on the IO dispatcher
// and decodes the JSON reply.
class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    /**
     * Shared by the POST and PUT bodies, which are JSON strings sent as UTF-8.
     */
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun journalEventsRange(
        householdId: String, start: String, end: String,
    ): JournalEventsRangeResponse =
        withContext(Dispatchers.IO) {
            // start and end are appended without URL escaping, so callers must pass values that
            // are already safe in a query string.
            val path = "/households/$householdId/profile/journal/events/range" +
                "?start=$start&end=$end"
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            // use closes the response even when one of the throws below leaves the block.
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A 403 is checked for two specific denials before the generic failure below. Any
                // other 403 body falls through to ApiHttpException.
                if (resp.code == 403) {
                    // runCatching is used because a 403 body need not match
                    // DomainAccessDeniedBody. A failed decode yields null and moves on to the
                    // substring check.
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    // The revoked check runs first, so a body that decodes as
                    // domain_access_revoked never reaches the health_not_shared test.
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    // This is a raw substring match on the quoted token, so it fires wherever that
                    // string appears in the body, not only in a particular field.
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                json.decodeFromString(JournalEventsRangeResponse.serializer(), text)
            }
        }

    suspend fun weeklyJournals(
        householdId: String, startDate: String,
    ): WeeklyJournalsResponse =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/journal/weekly" +
                "?startDate=$startDate"
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code == 403) {
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                json.decodeFromString(WeeklyJournalsResponse.serializer(), text)
            }
        }

    /** 주간 요약 조회. */
    suspend fun weekSummary(
        householdId: String, weekStart: String,
    ): WeekSummaryResponse =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/journal/week-summary" +
                "?weekStart=$weekStart"
            val req = Request.Builder().url(baseUrl + path).get()
                .withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.code == 403) {
                    val parsed = runCatching {
                        json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
                    }.getOrNull()
                    if (parsed != null && parsed.error == "domain_access_revoked") {
                        throw DomainAccessDeniedException(parsed.domain)
                    }
                    if (text.contains("\"health_not_shared\"")) {
                        throw HealthNotSharedException()
                    }
                }
                if (!resp.isSuccessful) {
                    throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
                }
                json.decodeFromString(WeekSummaryResponse.serializer(), text)
            }
        }

    /**
     * 일지 이벤트 한 건 추가.
     *
     * 실패 응답이면 ApiHttpException — errorBody 에 응답 본문을 담는다.
     */
    suspend fun addJournalEvent(
        householdId: String, body: CreateJournalEventBody,
    ): CreateJournalEventResponse =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/profile/journal/events"
            val payload = json.encodeToString(CreateJournalEventBody.serializer(), body)
            val req = Request.Builder().url(baseUrl + path).post(payload.toRequestBody(JSON))
                .withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // There is no 403 special case here. The raw reply is also passed as errorBody so
                // callers can inspect it.
                if (!resp.isSuccessful) {
                    throw ApiHttpException(
                        resp.code, "POST $path -> ${resp.code}: $text", errorBody = text,
                    )
                }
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
            // domain becomes a path segment as given.
            val path = "/households/$householdId/profile/$domain"
            val payload = json.encodeToString(
                PutProfileBody.serializer(), PutProfileBody(data),
            )
            val req = Request.Builder().url(baseUrl + path).put(payload.toRequestBody(JSON))
                .withDeviceToken().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Unlike addJournalEvent, errorBody is not set. The body appears only inside
                    // the message.
                    throw ApiHttpException(resp.code, "PUT $path -> ${resp.code}: $text")
                }
                json.decodeFromString(PutProfileResponse.serializer(), text)
            }
        }
}
