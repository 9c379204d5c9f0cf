package com.pritevo.app.shield

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.Priority
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Volgt een verdachte oproep van begin tot ophangen en beslist daarna of er gewaarschuwd wordt.
 *
 * De beslissing zelf staat in [SuspectCall].
 */
object SuspectCallTracker {

    private const val TAG = "SuspectCall"
    private const val PREFS = "narea_suspect_call"

    /** Een verdachte oproep ouder dan dit tellen we niet meer mee. */
    internal const val STALE_MS = 3 * 60 * 60 * 1000L

    /** Hoe lang we wachten nà het ophangen voor we iets zeggen. */
    internal const val SETTLE_AFTER_HANGUP_MS = 4_000L

    /** Wat er na een oproep gebeurt. Zie [SuspectCall.decide]. */
    data class Outcome(
        val action: SuspectCall.Action,
        /** Of de oproep is opgenomen. */
        val answered: Boolean,
        /** Gespreksduur in ms; 0 als de oproep niet is opgenomen. */
        val talkMs: Long,
    )

    fun outcome(state: State, endedAt: Long): Outcome {
        val answered = state.answeredAt > 0L
        /**
         * Clamped at 0 so a clock change cannot give negative talk time. With answeredAt 10_000
         * and endedAt 70_000, talkMs is 60_000.
         */
        val talkMs = if (answered) (endedAt - state.answeredAt).coerceAtLeast(0) else 0L
        return Outcome(
            action = SuspectCall.decide(
                flagged = state.label != null,
                listed = state.listed,
                known = state.known,
                answered = answered,
                talkMs = talkMs,
            ),
            answered = answered,
            talkMs = talkMs,
        )
    }

    /** Het eerste telefoonnummer dat we in de tekst vinden, met alleen cijfers en '+'. */
    fun numberIn(texts: List<String?>): String? {
        // Needs an optional '+', a digit, at least six digits or separators, and a final digit, so
        // eight characters at least. "06-1234 5678" becomes "0612345678".
        val pattern = Regex("""\+?\d[\d\s\-()]{6,}\d""")
        return texts.asSequence()
            .filterNotNull()
            .mapNotNull { pattern.find(it)?.value }
            .map { number -> number.filter { it.isDigit() || it == '+' } }
            .firstOrNull()
    }

    /** De oproep is gescreend: begint een nieuwe staat voor dit nummer. */
    fun onScreened(context: Context, number: String, known: Boolean, listed: Boolean, now: Long = System.currentTimeMillis()) {
        // Clearing drops the label and answeredAt of any earlier call.
        prefs(context).edit()
            .clear()
            .putString("number", number)
            .putLong("startedAt", now)
            .putBoolean("known", known)
            .putBoolean("listed", listed)
            .apply()
    }

    /** Een bericht uit de bel-app zelf. Bewaart nummer, label en het moment van opnemen. */
    fun onDialerNotification(
        context: Context,
        texts: List<String?>,
        ongoing: Boolean,
        whenMs: Long,
        now: Long = System.currentTimeMillis(),
    ) {
        val prefs = prefs(context)
        val startedAt = prefs.getLong("startedAt", 0L)
        // State is reused only while it is younger than STALE_MS, which is 10_800_000 ms.
        // Otherwise it is wiped and restarted with known and listed false.
        val existing = startedAt > 0L && now - startedAt < STALE_MS
        val edit = prefs.edit()
        if (!existing) {
            edit.clear()
                .putLong("startedAt", now)
                .putBoolean("known", false)
                .putBoolean("listed", false)
            // A number is stored only when a fresh state starts, so later dialer messages never
            // overwrite the number set by onScreened.
            numberIn(texts)?.let { edit.putString("number", it) }
        }
        SuspectCall.labelIn(texts)?.let {
            // Eén keer loggen, niet bij elk bericht dat nu nog een label heeft.
            if (prefs.getString("label", null) == null) {
                Log.i(TAG, "belapp markeert de oproep: '$it'")
            }
            edit.putString("label", it)
        }
        // Eerste keer dat een lopend gesprek gemeld wordt: dát is het moment van opnemen.
        // Een tijdstip buiten het venster van de oproep vertrouwen we niet; dan geldt nu.
        if (ongoing && (!existing || prefs.getLong("answeredAt", 0L) == 0L)) {
            val callStart = if (existing) startedAt else now
            // Accept the dialer's timestamp only if it lies between one minute before the call
            // started and now. With startedAt 100_000 and now 130_000, a whenMs of 50_000 is
            // replaced by 130_000.
            edit.putLong("answeredAt", if (whenMs >= callStart - 60_000 && whenMs <= now) whenMs else now)
        }
        edit.apply()
    }

    /** De oproep is voorbij. Beslist en, zo nodig, handelt. */
    fun onCallEnded(context: Context, now: Long = System.currentTimeMillis()) {
        val prefs = prefs(context)
        val startedAt = prefs.getLong("startedAt", 0L)
        // Missing or stale state is discarded and nothing is decided.
        if (startedAt == 0L || now - startedAt > STALE_MS) {
            prefs.edit().clear().apply()
            return
        }
        val state = State(
            number = prefs.getString("number", null),
            startedAt = startedAt,
            known = prefs.getBoolean("known", false),
            listed = prefs.getBoolean("listed", false),
            label = prefs.getString("label", null),
            answeredAt = prefs.getLong("answeredAt", 0L),
        )
        // Clear before deciding, so a second end event finds startedAt 0 and returns without
        // warning twice.
        prefs.edit().clear().apply()

        val out = outcome(state, now)
        val (action, answered, talkMs) = out
        Log.i(TAG, "oproep klaar: actie=$action opgenomen=$answered gesprek=${talkMs / 1000}s " +
            "label=${state.label} lijst=${state.listed} contact=${state.known}")

        // With NONE nothing is recorded or scheduled.
        if (action == SuspectCall.Action.NONE) return

        // Eerst lokaal vastleggen, daarna op de achtergrond waarschuwen en zo nodig de familie inlichten.
        val appContext = context.applicationContext
        // Record synchronously first, so the local log exists even if the background steps fail.
        SuspectCallLog.record(appContext, state, out, now)
        CoroutineScope(Dispatchers.IO).launch {
            // Each step has its own runCatching, so a failed warning still lets the family be
            // told.
            runCatching { scheduleWarning(appContext, answered, now) }
                .onFailure { Log.w(TAG, "waarschuwing niet gepland: ${it.message}") }
            if (action == SuspectCall.Action.WARN_AND_FAMILY) {
                runCatching { tellFamily(appContext, state) }
                    .onFailure { Log.w(TAG, "familie niet ingelicht: ${it.message}") }
            }
        }
    }

    /** Eén waarschuwing, na het bezinken. */
    private suspend fun scheduleWarning(context: Context, answered: Boolean, now: Long) {
        val line = SuspectCall.warningLine(answered)
        val candidate = TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.SAFETY_ALERTS,
            sourceType = TriggerSourceType.SCAM_CALL_FOLLOWUP,
            sourceReferenceId = "call-$now",
            title = "Oproep",
            spokenMessage = line,
            visualMessage = line,
            scheduledAt = now + SETTLE_AFTER_HANGUP_MS,
            validUntil = now + 60 * 60 * 1000L,
            priority = Priority.P0,
            requiresExactTiming = true,
            status = TriggerStatus.PENDING,
            createdAt = now,
        )
        val db = NareaDatabase.get(context)
        db.triggerCandidateDao().upsert(candidate)
        TriggerScheduler(context).schedule(candidate)

        Log.i(TAG, "waarschuwing gepland over ${SETTLE_AFTER_HANGUP_MS / 1000}s")
    }

    /** Meldt de oproep aan het huishouden, als dit toestel bij een huishouden hoort. */
    private suspend fun tellFamily(context: Context, state: State) {
        // Without a household no request is sent.
        val householdId = HouseholdSession.householdId(context) ?: return
        val api = NareaApi().apply {
            deviceToken = HouseholdSession.deviceToken(context)
        }
        api.createRequest(
            householdId = householdId,
            category = "suspicious_call",
            channel = "call",
            senderName = state.number,
            senderPhone = state.number,
            severity = "high",
            senderKnown = state.known,
        )
        Log.i(TAG, "familie ingelicht over de oproep")
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class State(
        val number: String?,
        val startedAt: Long,
        val known: Boolean,
        val listed: Boolean,
        val label: String?,
        val answeredAt: Long,
    )
}
