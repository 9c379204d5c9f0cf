package com.pritevo.app.companion

import android.content.Context
import com.pritevo.app.agenda.AgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.locale.HostCountry
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.proactive.RestProposalMemory
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class CloudCompanionEngine(
    private val onlineCheck: () -> Boolean,
    private val settingsProvider: () -> Pair<String, String>?,
    private var conversationMode: Boolean,
    private val ttsSpeak: (String) -> Unit,
    private val ttsSpeakQueued: (String) -> Unit,
    private val nameProvider: () -> String,
    private val latestReadingProvider: () -> ReadingUi?,
    private val agenda: AgendaRepository,
    private val userIdProvider: () -> String,
    private val householdIdProvider: () -> String,
    private val zone: ZoneId,
    private val memoryContextProvider: suspend () -> MemoryContext = { MemoryContext() },
    private val medicationsProvider: suspend () -> List<Medication> = { emptyList() },
    /**
     * Optional context; enables the grocery enrichment of the request and the
     * locale, host country and companion name fields. When null the current
     * shopping list is omitted.
     */
    private val context: Context? = null,
    private val onStreamToken: (suspend (String) -> Unit)? = null,
    private val speakStreamingTokens: Boolean = false
) : CompanionEngine {
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON: MediaType = "application/json".toMediaType()
    // An unreachable host fails after about 3 s, while a reply may take up to 30 s.
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override val displayName: String = "cloud"

    override suspend fun isAvailable(): Boolean {
        if (!onlineCheck()) return false
        val s = settingsProvider() ?: return false
        // An empty base URL returns false from isAvailable itself, because the lambda is inlined.
        val baseUrl = s.first.ifEmpty { return false }
        return withContext(Dispatchers.IO) {
            // Use /health for quick check
            try { val req = Request.Builder().url("$baseUrl/health").get().build()
                // Healthy only on a 2xx status whose body contains the exact text "ok":true, so a
                // spaced variant like "ok": true counts as unavailable. Any exception, including a
                // malformed URL, also yields false.
                client.newCall(req).execute().use { resp -> (resp.code in 200..299) && resp.body?.string()?.contains("\"ok\":true") == true }
            } catch (_: Throwable) { false }
        }
    }

    override suspend fun status(): CompanionStatus {
        return if (isAvailable()) {
            CompanionStatus(online = true, model = displayName, needsMicPrompt = true)
        } else {
            // Reachability is checked again here, so the reason can differ from what isAvailable
            // saw if the state changed in between. An empty base URL with non-null settings is
            // reported as "cloud unreachable".
            CompanionStatus(
                online = false,
                model = displayName,
                needsMicPrompt = true,
                failureDetail = if (!onlineCheck()) {
                    "offline"
                } else if (settingsProvider() == null) {
                    "cloud not configured"
                } else {
                    "cloud unreachable"
                }
            )
        }
    }

    /**
     * Builds the JSON chat request body from the turn plus the upcoming agenda,
     * the medication schedule (only with health consent), the unchecked grocery
     * items and the memory context. Failing lookups fall back to empty lists
     * (agenda, medications) or are omitted (groceries).
     */
    private suspend fun buildRequestBody(turn: CompanionTurn): RequestBody {
        // When there is no history, the user text is sent as a single user message.
        val wire = turn.turns.ifEmpty { listOf(CompanionMessage(true, turn.userText)) }
            .map { WireMsg(if (it.fromUser) "user" else "assistant", it.text) }

        // A failing agenda lookup sends an empty list instead of failing the request.
        val agendaUpcoming = runCatching { agenda.upcoming(7) }.getOrDefault(emptyList())
            .map { AgendaEventWire(it.title, isoDate(it.whenEpochMillis), isoTime(it.whenEpochMillis)) }

        // Without consent the provider is never called, so no medication data is read.
        val medications = if (!HealthConsentGate.allowed()) {
            emptyList()
        } else {
            runCatching { medicationsProvider() }.getOrDefault(emptyList()).flatMap { med ->
                // One entry per scheduled time slot of the medication
                MedicationSchedule.slotsFor(med.timeOfDay).map { time ->
                    MedicationWire(
                        med.name,
                        med.dosage.ifBlank { null },
                        "%02d:%02d".format(time.hour, time.minute),
                        med.instructions.ifBlank { null }
                    )
                }
            }
        }

        // Null when there is no context or the lookup throws. An empty list means there is no
        // active list or every item is checked.
        val groceryCurrent = context?.let { ctx ->
            runCatching {
                val dao = NareaDatabase.get(ctx).groceryDao()
                val list = dao.getActiveList()
                if (list == null) {
                    emptyList()
                } else {
                    // Sends at most 60 unchecked items, with names cut to 200 characters and
                    // quantities to 60. A blank quantity is sent as null.
                    dao.getItems(list.id)
                        .filter { !it.checked }
                        .take(60)
                        .map { GroceryItemNowWire(it.name.take(200), it.quantity.take(60).ifBlank { null }) }
                }
            }.getOrNull()
        }

        val body = ChatBody(
            nameProvider(),
            wire,
            userIdProvider(),
            householdIdProvider(),
            conversationMode,
            context?.let { LocalePreferences.getEffective(it) },
            context?.let { HostCountry.get(it) },
            memoryContextProvider(),
            agendaUpcoming,
            medications,
            groceryCurrent,
            turn.forceAdd,
            turn.forceAddItem,
            turn.singleTurnCheck,
            turn.proactiveFollowUp,
            context?.let { CompanionIdentity.customNameOrNull(it) },
            turn.crisis,
            pendingRestProposal = RestProposalMemory.pending()
        )
        return json.encodeToString(body).toRequestBody(JSON)
    }

    // Uses the engine's zone, so epoch 0 with UTC gives "1970-01-01".
    private fun isoDate(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().toString()

    private companion object
}
