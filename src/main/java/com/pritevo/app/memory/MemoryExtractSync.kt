package com.pritevo.app.memory

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
 * Syncs unextracted conversation blocks with the server-side AI extractor and
 * stores the resulting candidates.
 *
 * Each block carries a `knownFacts` list so the server can tell us whether a
 * candidate is the same fact as a known one.
 */
class MemoryExtractSync(
    private val buffer: ConversationBlockBuffer,
    private val store: MemoryStore,
    private val baseUrl: String = ApiConfig.BASE_URL,
    /** Riceve l'id di ogni memoria salvata silenziosamente dopo l'ingest. */
    private val onlineSync: OnlineMemorySync? = null,
    /** Data di riferimento mandata al server per le date relative. */
    private val today: () -> LocalDate = { LocalDate.now(ZoneId.systemDefault()) },
    /** Lingua UI dell'host, mandata al server se supportata
     *  (altrimenti "nl"). */
    private val hostLanguage: () -> String = { HostLanguage.current },
    /** Token del device, mandato come header `X-Device-Token`.
     *  Se `null` l'header viene saltato. */
    private val deviceToken: () -> String? = { null },
) {
    private val client = OkHttpClient.Builder()
        // Header con le info dell'app su ogni richiesta.
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    // Unknown response fields are ignored rather than failing the decode.
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON = "application/json".toMediaType()

    private val mutex = Mutex()

    // Lingue che il server sa gestire.
    private val SERVER_LANGUAGES = setOf("nl", "en", "de", "es")

    /**
     * Process all buffered blocks, skipping [excludeRef].
     *
     * A block whose extraction fails twice is kept in the buffer and
     * retried on the next sync.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun syncPending(excludeRef: String? = null) {
        // execute() blocks the thread, so the work runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // The mutex serialises whole sync runs, so two concurrent calls never pull and process
            // the same pending block twice.
            mutex.withLock {
                for (block in buffer.pendingBlocks(excludeRef)) {
                    // Known facts are re-read for every block, so facts stored from earlier blocks
                    // in this same run are sent as known facts too.
                    val knownFacts = store.knownFactsForExtraction()
                    val knownIds = knownFacts.map { it.id }.toSet()
                    // Un solo nuovo tentativo dopo un errore; null se falliscono entrambi.
                    val candidates = runCatching { extractOnce(block, knownFacts) }
                        .recoverCatching { extractOnce(block, knownFacts) }
                        .getOrNull() ?: continue

                    for (c in candidates) {
                        // A same_as id is used only if it was in the list sent for this block; any
                        // other id is ignored and the candidate is treated as new.
                        val sameId = c.same_as?.takeIf { it in knownIds }
                        // Ridondanza secca (stesso fatto, niente di nuovo):
                        // basta ribadirlo. Se il reconfirm non riesce, si
                        // passa comunque per l'ingest.
                        if (sameId != null && !c.adds_detail && store.reconfirm(sameId)) {
                            // When reconfirm returns false, the candidate falls through to ingest
                            // without sameAs, because adds_detail is false here.
                            continue
                        }
                        // Stesso fatto, ma con un dettaglio in più: passa
                        // per ingest con same_as agganciato al record noto.
                        val input = (runCatching { c.toMemoryCandidateInput(block.conversationRef) }.getOrNull() ?: continue)
                            .let { if (sameId != null && c.adds_detail) it.copy(supersedesMemoryId = sameId) else it }
                        val result = store.ingest(input)
                        if (result is IngestResult.StoredSilently) onlineSync?.enqueue(result.memory.id)
                    }
                    // Consumed only after every candidate is handled. A candidate that fails to map
                    // is skipped. An ingest exception leaves the loop and keeps the block, so candidates already stored
                    // from it may be ingested again on the next sync.
                    buffer.consume(block.conversationRef)
                }
            }
        }
    }

    @Suppress("UseCheckOrError")
    @Throws(IOException::class)
    private fun extractOnce(
        block: PendingBlock,
        knownFacts: List<KnownFact>,
    ): List<ExtractedCandidateWire> {
        val body = json.encodeToString(
            ExtractRequest(
                conversationRef = block.conversationRef,
                conversationBlock = block.text,
                knownFacts = knownFacts,
                today = today().toString(),
                hostLanguage = hostLanguage().takeIf { it in SERVER_LANGUAGES } ?: "nl",
            )
        ).toRequestBody(JSON)

        val request = Request.Builder()
            .url("$baseUrl/memory/extract")
            .post(body)
            .apply { deviceToken()?.let { addHeader("X-Device-Token", it) } }
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // runCatching catches any exception, so HTTP errors count as a failed attempt and
                // get the single retry.
                throw IllegalStateException("extract HTTP ${response.code}")
            }
            // A missing body becomes an empty string, which fails to decode and so counts as a
            // failed attempt.
            val payload = response.body?.string().orEmpty()
            return json.decodeFromString<ExtractResponse>(payload).candidates
        }
    }

    // --- Wire models ---

    @Serializable
    private data class ExtractRequest(
        val conversationRef: String,
        val conversationBlock: String,
        val knownFacts: List<KnownFact>,
        // ISO date — used server-side to resolve relative dates.
        val today: String,
        // UI language of the host.
        val hostLanguage: String,
    )

    // A response without candidates decodes to an empty list, and the block is then consumed.
    @Serializable
    private data class ExtractResponse(
        val candidates: List<ExtractedCandidateWire> = emptyList(),
    )

    @Serializable
    private data class ExtractedCandidateWire(
        val type: String,
        val subject: String,
        val predicate: String,
        val `object`: String,
        val source_text: String,
        val capture_method: String,
        val confidence: Double,
        val sensitivity: String,
        val stability: String,
        val future_utility: Double,
        val is_correction: Boolean,
        // Optional fields — null (or false) when absent.
        val relation_category: String? = null,
        val event_date: String? = null,
        val recurring_month_day: String? = null,
        val same_as: String? = null,
        val adds_detail: Boolean = false,
        val display_text: String? = null,
    ) {
        fun toMemoryCandidateInput(conversationRef: String): MemoryCandidateInput {
            // valueOf throws on an unknown value. This mapping runs outside the retry; the caller
            // skips a candidate whose type, capture method, sensitivity or stability is unknown.
            val mappedType = MemoryType.valueOf(type.uppercase())

            val mappedCapture = CaptureMethod.valueOf(capture_method.uppercase())

            val mappedSensitivity = Sensitivity.valueOf(sensitivity.uppercase())

            val mappedStability = Stability.valueOf(stability.uppercase())

            // The ISO date is turned into local midnight, so in a UTC+1 zone the epoch value falls
            // at 23:00 UTC on the previous day.
            val eventEpoch: Long? = event_date?.let {
                val d = LocalDate.parse(it)
                d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }

            // Unlike the required enums, an unknown relation category becomes null instead of
            // failing.
            val mappedCategory = relation_category?.let {
                runCatching { RelationCategory.valueOf(it.uppercase()) }.getOrNull()
            }

            return MemoryCandidateInput(
                conversationRef = conversationRef,
                type = mappedType,
                subject = subject,
                predicate = predicate,
                objectValue = `object`,
                sourceText = source_text,
                captureMethod = mappedCapture,
                confidence = confidence,
                sensitivity = mappedSensitivity,
                stability = mappedStability,
                futureUtility = future_utility,
                isCorrection = is_correction,
                eventDate = eventEpoch,
                recurringMonthDay = recurring_month_day,
                relationCategoryHint = mappedCategory,
                displayText = display_text,
            )
        }
    }
}
