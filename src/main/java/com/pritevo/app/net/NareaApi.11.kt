package com.pritevo.app.net

import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.proactive.OutcomeItemResult
import com.pritevo.app.proactive.QueuedOutcome
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

class NareaApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
    private val JSON: MediaType,
    private val searchClient: OkHttpClient,
) {

    /** Recherche dans les souvenirs. */
    suspend fun searchMemories(query: String, limit: Int = 5): MemorySearchResponse = withContext(Dispatchers.IO) {
        // URLEncoder does form encoding, so "café paris" becomes "caf%C3%A9+paris". The space
        // turns into "+", which servers read as a space in a query string.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "$baseUrl/memory/search?query=$encodedQuery&limit=$limit"
        // Search goes through searchClient rather than client, so settings on that client affect
        // only this call. execute() blocks, which is why every call runs on Dispatchers.IO.
        searchClient.newCall(Request.Builder().url(url).get().withDeviceToken().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // Any non-2xx status throws IllegalStateException carrying the code and body, and
            // nothing is decoded.
            if (!response.isSuccessful) error("GET /memory/search -> ${response.code}: $body")
            json.decodeFromString(MemorySearchResponse.serializer(), body)
        }
    }

    /** Souvenirs partagés d'un foyer. */
    suspend fun getSharedMemories(elderHouseholdId: String, limit: Int = 5): SharedMemoriesResponse =
        withContext(Dispatchers.IO) {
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

    /** Vérification personnalisée pour un déclencheur donné. */
    suspend fun personalizeCheck(
        householdId: String,
        triggerType: String,
        contextJson: String,
        style: String,
        companionName: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/personalize-check"
        val b = PersonalizeCheckBody(
            triggerType = triggerType,
            contextJson = contextJson,
            style = style,
            companionName = companionName,
        )
        val jsonBody = json.encodeToString(PersonalizeCheckBody.serializer(), b)
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(jsonBody.toRequestBody(JSON))
            .withDeviceToken()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("POST $path -> ${response.code}: $body")
            // The raw response text is returned undecoded, and the caller is left to parse it.
            body
        }
    }

    /** Ajoute un événement au journal du foyer, seulement si le consentement santé est accordé. */
    suspend fun addJournalEvent(householdId: String, eventType: String, summary: String) {
        val path = "/households/$householdId/profile/journal/events"
        val b = DayStructureJournalEventBody(eventType = eventType, summary = summary)
        // The consent check runs before any network work, so without consent the call returns
        // normally and sends nothing. Callers cannot tell a skipped event from a stored one.
        if (!HealthConsentGate.allowed()) return
        withContext(Dispatchers.IO) {
            val jsonBody = json.encodeToString(DayStructureJournalEventBody.serializer(), b)
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(jsonBody.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            // On success the response body is never read; only the status matters.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: ${response.body?.string().orEmpty()}")
                }
            }
        }
    }

    /** Envoi groupé des résultats de questions proactives. */
    suspend fun postQuestionOutcomes(householdId: String, items: List<QueuedOutcome>): List<OutcomeItemResult> =
        withContext(Dispatchers.IO) {
            val path = "/households/$householdId/question-outcome"
            val requestBody = json.encodeToString(QuestionOutcomeBatchRequest.serializer(),
                QuestionOutcomeBatchRequest(items = items))
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(requestBody.toRequestBody(JSON))
                .withDeviceToken()
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error("POST $path -> ${response.code}: $body")
                }
                // Only the results list is kept; any other field of the batch response is dropped.
                // An empty items list is still posted.
                json.decodeFromString(OutcomeBatchResponse.serializer(), body).results
            }
        }

    /** Ajoute un événement au journal avec un sujet, seulement si le consentement santé est accordé. */
    suspend fun addJournalEvent(householdId: String, eventType: String, summary: String, subject: String?) {
        val path = "/households/$householdId/profile/journal/events"
        // This overload differs only by subject, which may be null and is sent as
        // subjectAidantHouseId.
        val b = JournalEventWithSubjectBody(eventType = eventType, summary = summary, subjectAidantHouseId = subject)
        // Same consent rule as the two-argument overload: no consent means a silent return with no
        // request sent.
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

    /** Crise : signale une phase d'un épisode au serveur. */
    suspend fun reportCrisisEpisode(
        householdId: String,
        episodeId: String,
        startedAt: Long,
        phase: String,
        endedAt: Long? = null,
        outcome: String? = null,
        kind: String? = null,
    ): CrisisEpisodeReport = withContext(Dispatchers.IO) {
        val path = "/households/$householdId/crisis-episode"
        // The kind parameter travels under the field name detectorNote.
        val b = CrisisEpisodeBody(
            episodeId = episodeId,
            startedAt = startedAt,
            endedAt = endedAt,
            phase = phase,
            outcome = outcome,
            detectorNote = kind,
        )
        // Every argument, phase included, is passed explicitly. The "start" default in
        // CrisisEpisodeBody therefore never applies to calls made from here.
        val jsonBody = json.encodeToString(CrisisEpisodeBody.serializer(), b)
        val request = Request.Builder().url("$baseUrl$path").post(jsonBody.toRequestBody(JSON))
            .withDeviceToken().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("POST $path -> ${response.code}: $body")
            // The decoded report echoes episodeId and carries the server's shareState for this
            // phase.
            json.decodeFromString(CrisisEpisodeReport.serializer(), body)
        }
    }
}

@Serializable
private data class PersonalizeCheckBody(
    val triggerType: String,
    val contextJson: String,
    val style: String,
    val companionName: String? = null,
)

@Serializable
private data class DayStructureJournalEventBody(
    val eventType: String,
    val summary: String,
)

@Serializable
private data class QuestionOutcomeBatchRequest(
    val items: List<QueuedOutcome>,
)

@Serializable
private data class JournalEventWithSubjectBody(
    val eventType: String,
    val summary: String,
    val subjectAidantHouseId: String? = null,
)

/** Corps de requête pour POST /crisis-episode. */
@Serializable
private data class CrisisEpisodeBody(
    val episodeId: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val phase: String = "start",
    val outcome: String? = null,
    val detectorNote: String? = null,
)

/** Réponse de POST /crisis-episode. */
@Serializable
data class CrisisEpisodeReport(
    val episodeId: String,
    val shareState: String,
)
