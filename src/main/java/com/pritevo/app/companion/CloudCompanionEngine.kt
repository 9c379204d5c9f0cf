/*
 * Sends one chat turn to a cloud backend and turns the model's JSON answer into a CompanionReply,
 * carrying out agenda changes, alarms and reminders on the device along the way. reply and
 * replyStreaming build the same request body (conversation, upcoming agenda, consented medication
 * slots, unchecked groceries, memory, locale), post it on the IO dispatcher and hand the decoded
 * ChatResponse to processChatResponse. The streaming path reads server-sent event lines and
 * forwards reply fragments until a done event whose payload is the full response. Device actions
 * run only while the turn is not stale, and alarms and reminders also need the host's recent lines
 * to ask for one; every other field is passed through, trimmed and with blanks turned into null.
 */
package com.pritevo.app.companion

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.util.Log
import com.pritevo.app.agenda.AgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsentGate
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.locale.HostCountry
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.memory.PersonFact
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.DayCheckShift
import com.pritevo.app.proactive.HouseRulesLocal
import com.pritevo.app.proactive.RestProposalMemory
import com.pritevo.app.reminder.TravelLeadTime
import com.pritevo.app.ui.ExternalActivityGuard
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Conversational engine backed by a cloud model. The model's reply carries
 * structured actions (an agenda entry, an alarm, a reminder, a grocery change,
 * a call). Those actions are then carried out locally against the agenda and
 * the native alarm clock.
 */
class CloudCompanionEngine(
    private val nameProvider: () -> String?,
    private val agenda: AgendaRepository,
    private val userIdProvider: () -> String? = { null },
    private val householdIdProvider: () -> String? = { null },
    private val baseUrl: String = ApiConfig.BASE_URL,
    private val zone: ZoneId = ZoneId.of("Europe/Amsterdam"),
    /** Used to launch the native clock app, e.g. to dismiss an alarm. May be null. */
    private val context: Context? = null,
    /**
     * Schedules a wakeup with the given text at the given time; the flag marks it
     * as priority. Returns an optional note to carry along in the reply, or null.
     */
    private val onAlarmScheduled: ((text: String, atEpochMillis: Long, priority: Boolean) -> String?)? = null,
    private val memoryContextProvider: suspend () -> MemoryContext = { MemoryContext() },
    private val medicationsProvider: suspend () -> List<Medication> = { emptyList() },
) : CompanionEngine {

    // One client serves both call paths. The 60-second read timeout limits each read, not the
    // whole exchange, so a stream that keeps delivering lines can run longer than a minute.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // ignoreUnknownKeys lets the backend add fields, and the done event's extra "type" key,
    // without breaking decoding. encodeDefaults makes ChatBody write fields that hold their
    // default values, such as conversationMode=false and clientCapabilities; pendingRestUntilIso
    // opts out of this.
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Content type for every request body built by buildRequestBody.
    private val JSON: MediaType = "application/json".toMediaType()

    // Copied into each request body when it is built. Nothing in this class changes it; the
    // reply's own conversationMode is only handed back in CompanionReply.
    var conversationMode: Boolean = false

    // Non-streaming path. Everything runs on Dispatchers.IO because buildRequestBody does database
    // and provider lookups. Network errors, non-2xx codes and decoding errors from executeCall are
    // not caught here and reach the caller as exceptions.
    override suspend fun reply(turn: CompanionTurn, isStale: () -> Boolean): CompanionReply =
        withContext(Dispatchers.IO) {
            // buildRequestBody is a suspend call, so all lookups finish before the HTTP call
            // starts.
            val req = Request.Builder()
                .url("$baseUrl/companion/chat")
                .post(buildRequestBody(turn))
                .build()
            // Suspends until the OkHttp callback resumes the coroutine with a ChatResponse or an
            // error.
            val out = executeCall(client.newCall(req))
            // recentHostLines is built from the same turn, so the reminder gate also sees the
            // current utterance.
            processChatResponse(out, isStale, turn.userText, recentHostLines(turn))
        }

    // Same request as reply, but the server streams the answer so the caller can show text before
    // the full response arrives.
    override suspend fun replyStreaming(
        turn: CompanionTurn,
        onReplyDelta: (String) -> Unit,
        isStale: () -> Boolean,
    ): CompanionReply = withContext(Dispatchers.IO) {
        // The stream=1 query switches the endpoint to server-sent events; the body is the same as
        // the non-streaming request.
        val req = Request.Builder()
            .url("$baseUrl/companion/chat?stream=1")
            .post(buildRequestBody(turn))
            .build()
        // onReplyDelta is invoked on OkHttp's callback thread, not on the caller's dispatcher, so
        // the receiver must handle that thread itself.
        val out = executeStreamingCall(client.newCall(req), onReplyDelta)
        processChatResponse(out, isStale, turn.userText, recentHostLines(turn))
    }

    /** Kotlin-coroutines bridge over OkHttp's callback API. */
    private suspend fun executeCall(call: Call): ChatResponse = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }    // coroutine cancelled → abort the HTTP call
        // enqueue runs the call on OkHttp's own threads; the coroutine thread is free while
        // waiting.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return. The whole
                // body is read into memory, and a missing body becomes an empty string.
                response.use { r ->
                    val raw = r.body?.string().orEmpty()
                    // A non-2xx status becomes an IllegalStateException with the code and at most
                    // 120 characters of the body, e.g. "HTTP 503: ...".
                    if (!r.isSuccessful) {
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(
                            IllegalStateException("HTTP ${r.code}: ${raw.take(120)}")))
                        return
                    }
                    // Every ChatResponse field has a default, so a body of "{}" decodes into an
                    // empty response, and processChatResponse then falls back to the apology line.
                    // Malformed JSON resumes the caller with the decoding exception.
                    runCatching { json.decodeFromString<ChatResponse>(raw) }
                        .onSuccess { if (!cont.isCompleted) cont.resume(it) }
                        .onFailure { if (!cont.isCompleted) cont.resumeWith(Result.failure(it)) }
                }
            }
        })
    }

    /**
     * Streams SSE from `?stream=1`, forwarding `replyDelta` events via
     * [onReplyDelta] and returning the decoded [ChatResponse] on `done`.
     */
    private suspend fun executeStreamingCall(
        call: Call,
        onReplyDelta: (String) -> Unit,
    ): ChatResponse = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        // Same callback bridge as executeCall, but the body is read line by line instead of all at
        // once.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
            }
            // use closes the streaming body on every return, including the error-event and
            // missing-done paths.
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) {
                        // peekBody reads at most 1024 bytes without consuming the body. A failing
                        // read yields an empty message rather than hiding the HTTP code.
                        val raw = try { r.peekBody(1024).string() } catch (_: Exception) { "" }
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(
                            IllegalStateException("HTTP ${r.code}: ${raw.take(120)}")))
                        return
                    }
                    // One try covers reading, parsing and decoding, so any exception, including a
                    // socket closed by cancellation, ends as a single failure at the catch below.
                    try {
                        // A response without a body throws here and is reported through the catch
                        // below.
                        val src = r.body?.source()
                            ?: throw IllegalStateException("empty body")
                        // Holds the raw JSON of the done event. That object carries the
                        // ChatResponse fields at top level next to "type"; the extra key is
                        // ignored on decoding.
                        var doneJson: String? = null
                        while (true) {
                            // Blocks until the next line arrives; null means the server closed the
                            // stream.
                            val line = src.readUtf8Line() ?: break
                            // Only lines starting with "data: " (with the space) count; event, id
                            // and comment lines and blank separators are skipped. Each data line
                            // is treated as one complete JSON payload.
                            if (!line.startsWith(SSE_DATA_PREFIX)) continue
                            val payload = line.substring(SSE_DATA_PREFIX.length)
                            // Payloads that are not JSON objects are skipped without failing the
                            // stream.
                            val obj = runCatching {
                                json.parseToJsonElement(payload).jsonObject
                            }.getOrNull() ?: continue
                            // An event without "type" falls into the ignore branch. A "type" that
                            // is an object or array makes jsonPrimitive throw, which the outer
                            // catch turns into a failure. A done event stores its payload and
                            // stops reading.
                            when (obj["type"]?.jsonPrimitive?.content) {
                                "replyDelta" -> {
                                    // A replyDelta without a fragment is skipped; each fragment is
                                    // forwarded as soon as it is read.
                                    val frag = obj["fragment"]?.jsonPrimitive?.content
                                    if (frag != null) onReplyDelta(frag)
                                }
                                "done" -> { doneJson = payload; break }
                                "error" -> {
                                    // The server's error text becomes the failure message, or
                                    // "stream error" if the event carries none.
                                    val msg = obj["error"]?.jsonPrimitive?.content
                                        ?: "stream error"
                                    if (!cont.isCompleted) cont.resumeWith(
                                        Result.failure(IllegalStateException(msg)))
                                    return
                                }
                                else -> {}   // ignore heartbeat / unknown lifecycle events
                            }
                        }
                        // Reached when the server closes the stream before sending a done event,
                        // for example when a connection drops mid-reply.
                        if (doneJson == null) {
                            if (!cont.isCompleted) cont.resumeWith(Result.failure(
                                IllegalStateException("stream ended without done event")))
                            return
                        }
                        // Only the done payload is decoded as a ChatResponse; the fragments sent
                        // earlier are not part of the result.
                        runCatching { json.decodeFromString<ChatResponse>(doneJson) }
                            .onSuccess { if (!cont.isCompleted) cont.resume(it) }
                            .onFailure { if (!cont.isCompleted) cont.resumeWith(Result.failure(it)) }
                    } catch (e: Exception) {
                        // Catches read errors and the exceptions thrown above, so the coroutine is
                        // always resumed, either with a response or with a failure.
                        if (!cont.isCompleted) cont.resumeWith(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Builds the JSON chat request body from the turn plus the upcoming agenda,
     * the medication schedule (only with health consent), the unchecked grocery
     * items and the memory context. Failing lookups fall back to empty lists
     * (agenda, medications) or are omitted (groceries).
     */
    private suspend fun buildRequestBody(turn: CompanionTurn): RequestBody {
        // With no history, the single userText is sent as one user message. With history, turns
        // are sent as they are and userText is not appended. fromUser picks the role "user";
        // anything else becomes "assistant".
        val wire = turn.turns.ifEmpty { listOf(CompanionMessage(true, turn.userText)) }
            .map { WireMsg(if (it.fromUser) "user" else "assistant", it.text) }

        // A failing agenda lookup sends an empty list rather than failing the request. Each event
        // is reduced to a date and an HH:mm time in the engine's zone; an event at 14:05 local
        // time is sent as timeIso "14:05".
        val agendaUpcoming = runCatching { agenda.upcoming(7) }.getOrDefault(emptyList())
            .map { AgendaEventWire(it.title, isoDate(it.whenEpochMillis), isoTime(it.whenEpochMillis)) }

        // Consent is checked on every request. Without it, medications go out as an empty list and
        // medicationsProvider is not called.
        val medications = if (!HealthConsentGate.allowed()) {
            emptyList()
        } else {
            // flatMap sends one entry per schedule slot, so a medication with morning and evening
            // slots appears twice. Slot 8:00 is formatted as "08:00". Blank dosage and
            // instructions become null, and a failing provider yields an empty list.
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

        // Three outcomes reach the backend: null when there is no context or the lookup throws, an
        // empty list when there is no active list, otherwise at most 60 unchecked items with names
        // cut to 200 characters and quantities cut to 60, a blank quantity becoming null.
        val groceryCurrent = context?.let { ctx ->
            runCatching {
                // These database calls run on the caller's dispatcher, which is IO in both reply
                // paths.
                val dao = NareaDatabase.get(ctx).groceryDao()
                val list = dao.getActiveList()
                if (list == null) {
                    emptyList()
                } else {
                    dao.getItems(list.id)
                        .filter { !it.checked }
                        .take(60)
                        .map { GroceryItemNowWire(it.name.take(200), it.quantity.take(60).ifBlank { null }) }
                }
            }.getOrNull()
        }

        // Arguments are positional and must follow ChatBody's constructor order exactly; adding or
        // moving a field there shifts every later value. memoryContextProvider is not wrapped in
        // runCatching, so its failure fails the whole request.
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
            pendingRestUntilIso = RestProposalMemory.pending()
        )
        // Encoded with the engine's Json, so default-valued fields are written too.
        return json.encodeToString(body).toRequestBody(JSON)
    }

    // LocalDate.toString gives the ISO form yyyy-MM-dd in the engine's zone.
    private fun isoDate(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().toString()

    // 24-hour local time in the engine's zone; seconds are dropped.
    private fun isoTime(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
        .atZone(zone)
        .toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))

    /**
     * De laatste (hooguit drie) zinnen van de host, de huidige meegerekend.
     */
    private fun recentHostLines(turn: CompanionTurn): List<String> =
        (turn.turns.filter { it.fromUser }.map { it.text } + turn.userText).takeLast(3)

    /** Apply the model's structured actions and assemble the reply for the host. */
    private suspend fun processChatResponse(
        out: ChatResponse,
        isStale: () -> Boolean,
        hostUtterance: String,
        hostLines: List<String>,
    ): CompanionReply {
        // Alarms and reminders are only placed when the host's recent lines
        // ask for one.
        val hostAskedForReminder = HostAskedForReminder.matches(hostLines)

        // Keeps the first non-null note returned by onAlarmScheduled. The alarm is handled before
        // the reminder, so when both return notes, the alarm's note is the one sent back as
        // wakeNote.
        var wakeWarning: String? = null
        // Read once here for all device actions, and again separately before
        // RestProposalMemory.afterReply; the answer may change in between.
        if (!isStale()) {
            // A stale reply carries out no actions.
            out.agenda?.let { a ->
                when (a.action) {
                    "add" -> if (a.title.isNotBlank()) {
                        // An add needs a non-blank title and a readable whenIso; a blank or
                        // unreadable endIso or departureIso is passed as null. Any other action
                        // value, such as the default "none", does nothing.
                        val whenAt = parseEpoch(a.whenIso)
                        if (whenAt != null) {
                            agenda.captureAt(a.title, whenAt, parseEpoch(a.endIso), parseEpoch(a.departureIso))
                        }
                    }
                    "remove" -> if (a.removeQuery.isNotBlank()) {
                        // removeQuery is handed to the agenda as it is; which entries match is
                        // decided there.
                        agenda.remove(a.removeQuery)
                    }
                    "update" -> if (a.removeQuery.isNotBlank()) {
                        // An update only moves the end (and optionally the departure) of the entry
                        // matched by removeQuery; whenIso is ignored, and an unreadable endIso
                        // skips the update.
                        val newEnd = parseEpoch(a.endIso)
                        if (newEnd != null) {
                            agenda.updateEnd(
                                query = a.removeQuery,
                                endEpochMillis = newEnd,
                                departureEpochMillis = parseEpoch(a.departureIso),
                            )
                        }
                    }
                }
            }

            // Branch order matters. The request check comes first, so an alarm the host did not
            // ask for is never parsed or scheduled. An unreadable time is only logged. A blank
            // time means dismissal, and that branch does not depend on hostAskedForReminder.
            out.alarm?.let { a ->
                when {
                    // The model proposed an alarm the host hadn't asked for.
                    // Don't schedule it, but leave a trace in the log.
                    a.time.isNotBlank() && !hostAskedForReminder -> {
                        // Goes to logcat; the DecisionLog entry below is kept only when a context
                        // is present.
                        Log.i("CloudCompanionEngine", "wekker van het model genegeerd: de host vroeg er niet om")
                        logDecision(DecisionLog.alarmNotRequested(a.time))
                    }
                    // parseAlarmTime reads the time relative to the current moment in the engine's
                    // zone; it is called again below to get the value to schedule.
                    a.time.isNotBlank() && parseAlarmTime(a.time) == null -> logDecision(DecisionLog.alarmUnreadable(a.time))
                    a.time.isNotBlank() -> {
                        // Schedule the alarm through the callback, as priority.
                        val whenAt = parseAlarmTime(a.time)
                        if (whenAt != null) {
                            // A blank label falls back to "Alarm", the same value AlarmAction uses
                            // when the field is absent.
                            val label = a.label.ifBlank { "Alarm" }
                            // Logged as scheduled even when no onAlarmScheduled callback is set
                            // and nothing is actually placed.
                            logDecision(DecisionLog.alarmScheduled(whenAt, label, zone))
                            onAlarmScheduled?.let { schedule ->
                                // Het label krijgt "Alarm: " ervoor, tenzij het woord "alarm" er al in staat.
                                val text = if (label.lowercase().contains("alarm")) label else "Alarm: $label"
                                // Alarms always pass true for priority; reminders below pass a
                                // computed flag.
                                val note = schedule(text, whenAt, true)
                                // An earlier note is never overwritten by a later one.
                                if (note != null) wakeWarning = wakeWarning ?: note
                            }
                        }
                    }
                    else -> {
                        // A request to dismiss an existing alarm.
                        if (a.removeQuery.isNotBlank()) {
                            // Asks the system clock app to dismiss the alarm whose label matches
                            // removeQuery. FLAG_ACTIVITY_NEW_TASK is required because the context
                            // may not be an Activity.
                            val intent = Intent(AlarmClock.ACTION_DISMISS_ALARM).apply {
                                putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
                                putExtra(AlarmClock.EXTRA_MESSAGE, a.removeQuery)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // Called before the launch attempt, and also when context is null and
                            // no activity is started.
                            ExternalActivityGuard.markLaunchingExternalActivity()
                            // runCatching absorbs the failure when no app handles the intent, such
                            // as ActivityNotFoundException; the reply goes on regardless.
                            context?.let { runCatching { it.startActivity(intent) } }
                        }
                    }
                }
            }

            // A reminder needs both a time and a text. If either is blank, nothing is scheduled or
            // logged.
            out.reminder?.let { a ->
                // Same floor as the alarm above: never place a reminder the
                // host didn't ask for.
                when {
                    // Checked before parsing, so a reminder that was not asked for is only logged,
                    // even if its time is unreadable.
                    a.timeIso.isNotBlank() && a.text.isNotBlank() && !hostAskedForReminder -> {
                        Log.i("CloudCompanionEngine", "herinnering van het model genegeerd: de host vroeg er niet om")
                        logDecision(DecisionLog.reminderNotRequested(a.timeIso))
                    }
                    // Requested reminder: an unreadable time is logged, and a readable one is
                    // passed to onAlarmScheduled.
                    a.timeIso.isNotBlank() && a.text.isNotBlank() -> {
                        // Log unreadable times instead of dropping them silently.
                        if (parseEpoch(a.timeIso) == null) logDecision(DecisionLog.reminderUnreadable(a.timeIso))
                        // Same parse as in the log check above; both accept the same inputs.
                        val whenAt = parseEpoch(a.timeIso)
                        if (whenAt != null) {
                            // A reminder that TravelLeadTime recognises as an alarm,
                            // in its text or in what the host said, is scheduled
                            // as priority.
                            val isTravelReminder = TravelLeadTime.isAlarm(a.text) ||
                                TravelLeadTime.isAlarm(hostUtterance)
                            // The scheduled text gets the "Herinnering: " prefix, e.g.
                            // "Herinnering: take the bus". Priority is true only when
                            // TravelLeadTime flags the reminder text or the host's latest
                            // utterance.
                            onAlarmScheduled?.let { schedule ->
                                val note = schedule("Herinnering: ${a.text}", whenAt, isTravelReminder)
                                if (note != null) wakeWarning = wakeWarning ?: note
                            }
                        }
                    }
                }
            }
        }
        // Grocery items from the model, converted to structured items.
        val groceryItems = out.grocery?.items.orEmpty().toStructured()
        // Grocery items are built even for stale replies; they are only handed back in the reply
        // and not applied here.
        val groceryConfirmItems = out.grocery_confirm_items.toStructured()
        // An agenda item offered for the host's confirmation; it needs a
        // title and a readable time.
        val agendaConfirmItem = out.agenda_confirm_item
            ?.takeIf { it.title.isNotBlank() }
            ?.let { wire ->
                parseEpoch(wire.whenIso)?.let { whenAt -> AgendaConfirmItem(title = wire.title.trim(), whenEpochMillis = whenAt) }
            }
        // Fallback chain: spokenResponse, then reply, then a fixed apology in the host's language.
        // A reply of "{}" therefore speaks the apology.
        val spoken = out.spokenResponse
            .ifBlank { out.reply }
            .ifBlank { HostLanguage.pick("Sorry, dat begreep ik niet goed. Kun je het anders zeggen?", "Sorry, I didn't quite get that. Could you say it another way?") }
        // Text to show; falls back to the spoken line.
        val displayText = out.displayResponse.ifBlank { spoken }
        // Let RestProposalMemory know about this reply's rest proposal, if any.
        if (!isStale()) RestProposalMemory.afterReply(out.restProposalUntilIso)
        // Nullable strings are trimmed and blanks become null. Flags read from absent nested
        // objects use == true and so become false. rememberPerson is dropped unless isUsable; only
        // its previousName turns blank into null. callTarget and groceryRemove are not trimmed,
        // and medicationTakenName may be an empty string.
        return CompanionReply(
            text = spoken,
            rememberPerson = out.rememberPerson
                ?.let { PersonFact(it.name?.trim(), it.relation?.trim(), it.note?.trim(), it.fact?.trim(), it.previousName?.trim()?.ifBlank { null }) }
                ?.takeIf { it.isUsable },
            callTarget = out.call?.target?.takeIf { it.isNotBlank() },
            emergencyDial = EmergencyDial.sanitize(out.emergencyDial),
            callChannel = out.call?.channel?.takeIf { it.isNotBlank() },
            voiceMessageFrom = out.voiceMessageFrom?.trim()?.takeIf { it.isNotBlank() },
            voiceSituation = out.voiceSituation?.trim()?.takeIf { it.isNotBlank() },
            familyAlert = out.familyAlert?.trim()?.takeIf { it.isNotBlank() },
            familyMessage = out.familyMessage?.trim()?.takeIf { it.isNotBlank() },
            quietUntilIso = out.quietUntilIso?.trim()?.takeIf { it.isNotBlank() },
            quietReason = out.quietReason?.trim()?.takeIf { it.isNotBlank() },
            quietRequest = out.quietRequest?.trim()?.takeIf { it.isNotBlank() },
            restProposalUntilIso = out.restProposalUntilIso?.trim()?.takeIf { it.isNotBlank() },
            restRequest = out.restRequest?.trim()?.takeIf { it.isNotBlank() },
            restUntilIso = out.restUntilIso?.trim()?.takeIf { it.isNotBlank() },
            dayCheckShift = out.dayCheckShift
                ?.takeIf { it.check.isNotBlank() && it.time.isNotBlank() }
                ?.let { DayCheckShift.Request(it.check, it.time) },
            houseRule = out.houseRule
                ?.takeIf { it.action.isNotBlank() }
                ?.let { HouseRulesLocal.Request(it.action, it.text) },
            houseRules = out.houseRules?.map { it.trim() }?.filter { it.isNotEmpty() },
            groceryItems = groceryItems,
            groceryRemove = out.grocery?.remove?.takeIf { it.isNotBlank() },
            groceryRemoveQuantity = out.grocery?.removeQuantity?.takeIf { it > 0 },
            groceryUpdate = out.grocery?.update
                ?.takeIf { it.productName.isNotBlank() && it.quantity > 0 }
                ?.let { GroceryUpdateAction(productName = it.productName, quantity = it.quantity) },
            groceryClear = out.grocery?.clear == true,
            pendingMemoryId = out.pendingMemoryId,
            urlToOpen = out.url?.takeIf { it.isNotBlank() },
            conversationMode = out.conversationMode,
            checkAnswered = out.checkAnswered,
            askAgainAt = out.askAgainAt?.trim()?.takeIf { it.isNotBlank() },
            hostDistressed = out.hostDistressed,
            distressKind = out.distressKind,
            crisisStep = out.crisisStep?.trim()?.takeIf { it.isNotBlank() },
            crisisQuestion = out.crisisQuestion?.trim()?.takeIf { it.isNotBlank() },
            followUpEvent = out.followUp?.event?.takeIf { it.isNotBlank() },
            followUpDate = out.followUp?.followUpDate?.takeIf { it.isNotBlank() },
            medicationTakenName = out.medicationTaken?.name?.trim(),
            medicationTakenTime = out.medicationTaken?.timeHhmm?.trim()?.takeIf { it.isNotBlank() },
            wellbeingConcernType = out.wellbeingConcern?.concernType?.takeIf { it.isNotBlank() },
            wellbeingFamilyDeclined = out.wellbeingConcern?.familyDeclined == true,
            wellbeingImproved = out.wellbeingConcern?.improved == true,
            wellbeingCheckinDeclined = out.wellbeingConcern?.checkinDeclined == true,
            sleepQuality = out.sleepQuality?.trim()?.takeIf { it.isNotBlank() },
            groceryPendingConfirmation = out.grocery_pending_confirmation
                ?.takeIf { it.item.isNotBlank() }
                ?.let { GroceryConfirmationRequest(item = it.item, reason = it.reason) },
            groceryConfirmItems = groceryConfirmItems,
            agendaConfirmItem = agendaConfirmItem,
            wakeNote = wakeWarning,
            displayText = displayText,
        )
    }

    // Drops items without a label; a blank product name falls back to the label,
    // a non-positive quantity to 1 and a blank unit to null.
    private fun List<GroceryItemWire>.toStructured(): List<StructuredGroceryItem> =
        filter { it.itemLabel.isNotBlank() }.map {
            // Worked example: itemLabel " milk ", productName "", quantity 0 becomes label "milk",
            // productName "milk" (the untrimmed label, then trimmed), quantity 1.0 and unit null.
            StructuredGroceryItem(
                itemLabel = it.itemLabel.trim(),
                productName = it.productName.ifBlank { it.itemLabel }.trim(),
                quantity = if (it.quantity > 0) it.quantity else 1.0,
                unit = it.unit?.ifBlank { null },
            )
        }

    // Accepts an ISO timestamp with offset, or a local one read in the engine's zone.
    private fun parseEpoch(iso: String): Long? =
        if (iso.isBlank()) null else runCatching {
            // A string with an offset such as +01:00 or Z is converted as it stands; one without
            // an offset fails here and is retried as local time.
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        }.recoverCatching {
            // Local times are read in the engine's zone; if both parses fail, the result is null.
            LocalDateTime.parse(iso).atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()

    // The raw text is read relative to the current time in the engine's zone; null means
    // AlarmTimeParser could not read it.
    private fun parseAlarmTime(raw: String): Long? =
        AlarmTimeParser.parse(raw, LocalDateTime.now(zone))?.atZone(zone)?.toInstant()?.toEpochMilli()

    // Without a context, decisions are dropped silently.
    private fun logDecision(message: String) {
        context?.let { DecisionLog.record(it, message) }
    }

    // action selects "add", "remove" or "update". removeQuery also serves as the search query for
    // update. Missing fields default to blank, which the checks in processChatResponse reject.
    @Serializable
    internal data class AgendaAction(
        val action: String = "none",
        val title: String = "",
        val whenIso: String = "",
        val endIso: String = "",
        val departureIso: String = "",
        val removeQuery: String = "",
    )

    // A blank time combined with a non-blank removeQuery means "dismiss this alarm".
    @Serializable internal data class AlarmAction(
        val time: String = "",
        val label: String = "Alarm",
        val removeQuery: String = ""
    )

    // Becomes an AgendaConfirmItem only when the title is non-blank and whenIso parses.
    @Serializable internal data class AgendaConfirmItemWire(
        val title: String = "",
        val whenIso: String = ""
    )

    // Outgoing summary of one upcoming agenda event; isoTime always fills timeIso here, although
    // the field is nullable.
    @Serializable private data class AgendaEventWire(
        val title: String,
        val dateIso: String,
        val timeIso: String? = null
    )


    // A blank target or channel becomes null in the reply.
    @Serializable internal data class CallAction(val target: String = "", val channel: String = "")

    // Field names go on the wire as written, including the snake_case ones, since no naming
    // strategy is set. clientCapabilities is always sent because defaults are encoded.
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable private class ChatBody(
        val name: String?,
        val messages: List<WireMsg>,
        val userId: String? = null,
        val householdId: String? = null,
        val conversationMode: Boolean = false,
        val language: String? = null,
        val country: String? = null,
        val memoryContext: MemoryContext? = null,
        val agendaUpcoming: List<AgendaEventWire> = emptyList(),
        val medications: List<MedicationWire> = emptyList(),
        val groceryCurrent: List<GroceryItemNowWire>? = null,
        val force_add: Boolean = false,
        val force_add_item: String? = null,
        val single_turn_check: Boolean = false,
        val proactive_follow_up: Boolean = false,
        val companionName: String? = null,
        val crisis: CrisisMode.RequestPayload? = null,
        val clientCapabilities: List<String> = listOf("multiday_rest"),
        // Written only when set, regardless of the encoder's default handling.
        @EncodeDefault(EncodeDefault.Mode.NEVER) val pendingRestUntilIso: String? = null
    )



    // Reply model sent back by the backend; every action field is optional.
    @Serializable
    internal data class ChatResponse(
        val reply: String = "",
        val spokenResponse: String = "",
        val displayResponse: String = "",
        val agenda: AgendaAction? = null,
        val call: CallAction? = null,
        val emergencyDial: String? = null,
        val alarm: AlarmAction? = null,
        val reminder: ReminderAction? = null,
        val dayCheckShift: DayCheckShiftWire? = null,
        val houseRule: HouseRuleWire? = null,
        val houseRules: List<String>? = null,
        val rememberPerson: RememberPersonWire? = null,
        val grocery: GroceryAction? = null,
        val pendingMemoryId: String? = null,
        val url: String? = null,
        val familyMessage: String? = null,
        val quietUntilIso: String? = null,
        val quietReason: String? = null,
        val quietRequest: String? = null,
        val restProposalUntilIso: String? = null,
        val restRequest: String? = null,
        val restUntilIso: String? = null,
        val conversationMode: Boolean = false,
        val checkAnswered: Boolean? = null,
        val askAgainAt: String? = null,
        val hostDistressed: Boolean = false,
        val distressKind: String? = null,
        val crisisStep: String? = null,
        val crisisQuestion: String? = null,
        val followUp: FollowUpAction? = null,
        val medicationTaken: MedicationTakenAction? = null,
        val wellbeingConcern: WellbeingConcernAction? = null,
        val sleepQuality: String? = null,
        val voiceMessageFrom: String? = null,
        val voiceSituation: String? = null,
        val familyAlert: String? = null,
        val grocery_pending_confirmation: GroceryPendingConfirmationWire? = null,
        val grocery_confirm_items: List<GroceryItemWire> = emptyList(),
        val agenda_confirm_item: AgendaConfirmItemWire? = null,
    )

    // Passed on only when both check and time are non-blank.
    @Serializable
    internal data class DayCheckShiftWire(
        val check: String = "",
        val time: String = "",
    )

    // event and followUpDate are handed back separately, each blank value becoming null.
    @Serializable
    internal data class FollowUpAction(
        val event: String = "",
        val followUpDate: String = "",
    )

    /** A grocery list action: `items` adds items; `remove` names an item
     *  to remove, with an optional `removeQuantity`; `update` corrects a
     *  past item; `clear` empties the whole list. */
    @Serializable
    data class GroceryAction(
        val items: List<GroceryItemWire> = emptyList(),
        val remove: String? = null,
        val removeQuantity: Int? = null,
        val update: GroceryUpdateWire? = null,
        val clear: Boolean = false,
    )
    // One unchecked item of the active grocery list, sent as context with the request.
    @Serializable
    private data class GroceryItemNowWire(val name: String, val quantity: String? = null)

    // Serializable wire model for a single grocery item.
    @Serializable
    data class GroceryItemWire(
        val itemLabel: String = "",
        val productName: String = "",
        val quantity: Double = 1.0,
        val unit: String? = null,
    )

    // Serializable wire model for a grocery item awaiting confirmation, with the reason it was queued.
    @Serializable
    internal data class GroceryPendingConfirmationWire(
        val item: String = "",
        val reason: String = "",
    )

    // Dropped when action is blank; text is passed on even when blank.
    @Serializable
    internal data class HouseRuleWire(val action: String = "", val text: String = "")

    // The name is trimmed and passed on even when blank; a blank timeHhmm becomes null.
    @Serializable
    internal data class MedicationTakenAction(val name: String = "", val timeHhmm: String = "")

    /** One scheduled dose sent with the request: the medication, its dosage, time (HH:mm) and instructions. */
    @Serializable
    private data class MedicationWire(
        val name: String,
        val dosage: String? = null,
        val time: String,
        val instructions: String? = null,
    )

    /** A person the model asks to remember; every field may be absent. */
    @Serializable
    internal data class RememberPersonWire(
        val name: String? = null,
        val relation: String? = null,
        val note: String? = null,
        val fact: String? = null,
        val previousName: String? = null,
    )

    // The default quantity of 0 means an update without a positive quantity is dropped.
    @Serializable
    data class GroceryUpdateWire(val productName: String = "", val quantity: Int = 0)


    // Both fields must be non-blank before the reminder is considered.
    @Serializable
    internal data class ReminderAction(val timeIso: String = "", val text: String = "")

    // Shape of a streamed event reduced to its type.
    @Serializable
    internal data class SseEnvelope(val type: String)

    // Shape of a streamed reply fragment.
    @Serializable
    internal data class ReplyDeltaEvent(val type: String = "replyDelta", val fragment: String = "")

    // A single chat message as sent over the wire.
    @Serializable
    private data class WireMsg(
      val role: String,
      val text: String,
    )

    // Only concernType and the familyDeclined, improved and checkinDeclined flags are copied into
    // the reply.
    @Serializable
    internal data class WellbeingConcernAction(
      val concernType: String = "",
      val familyOffered: Boolean = false,
      val familyDeclined: Boolean = false,
      val improved: Boolean = false,
      val checkinDeclined: Boolean = false,
    )

    // Shape of a streamed error event; its error text becomes the failure message.
    @Serializable
    internal data class SseErrorEvent(
      val type: String = "error",
      val error: String = "",
    )

    private companion object {
        // Includes the trailing space, so "data:{...}" without a space is not recognised.
        const val SSE_DATA_PREFIX = "data: "
    }
}
