package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Het lokale "later opnieuw vragen": de gebruiker antwoordt op een trigger-vraag
 * met een TIJDSTIP in plaats van ja/nee. Hier wordt dat verschoven tijdstip
 * omgezet in een nieuwe TriggerCandidate op dezelfde bron mét de contextkaart
 * van het origineel, ingepland via de gewone TriggerScheduler.
 *
 * Voor JOURNAL_FOLLOWUP krijgt de contextkaart `force_past=true` en verdwijnt
 * `event_when`.
 */
object AskAgainLater {

    /** Laatste toegestane uur voor een her-vraag (22:00 zelf mag nog). */
    private const val LATEST_HOUR = 22

    /** Minimale afstand tussen nu en het tijdstip van de her-vraag. */
    private const val MIN_AHEAD_MS = 10 * 60_000L

    /** Hoe lang de her-vraag na het geplande tijdstip geldig blijft. */
    private const val VALID_MS = 3 * 60 * 60_000L

    /** Markering in het id van een her-vraag. */
    private const val LATER_MARK = "_later_"

    /**
     * Any id containing the mark counts. A re-ask of a re-ask keeps the mark, because the new id
     * is the old id plus the mark and the due time.
     */
    fun isLater(triggerId: String): Boolean = triggerId.contains(LATER_MARK)

    /**
     * Pure kern: voorgesteld ("HH:MM", onleesbaar → null) omzetten in de
     * vervanging van [original], op de dag van [now]. Houdt de bron, het type
     * en de contextkaart van het origineel.
     */
    fun candidateFor(
        original: TriggerCandidate,
        hhmm: String,
        now: Long,
        zone: ZoneId,
    ): TriggerCandidate? {
        // Unparseable input gives null. LocalTime.parse also accepts seconds, as in "20:15:30".
        val local = runCatching { LocalTime.parse(hhmm.trim()) }.getOrNull() ?: return null
        // Only hour and minute are checked: 22:00 passes, while 22:01 and 23:00 are refused.
        if (local.hour > LATEST_HOUR || (local.hour == LATEST_HOUR && local.minute > 0)) return null
        // The date is always the local date of now, never the next day. At 14:00 a reply of
        // "09:30" lands on this morning and is refused below.
        val dueAt = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atTime(local).atZone(zone).toInstant().toEpochMilli()
        // At 14:00, "14:05" is refused and "14:10" (exactly ten minutes ahead) is accepted.
        if (dueAt < now + MIN_AHEAD_MS) return null
        // The due time in the id keeps re-asks of one trigger at different times apart. A due time
        // of 20:00 expires at 23:00.
        return original.copy(
            id = original.id + LATER_MARK + dueAt,
            scheduledAt = dueAt,
            validUntil = dueAt + VALID_MS,
            contextJson = forcedPast(original),
            status = TriggerStatus.PENDING,
            createdAt = now,
            phrasedAt = null,
        )
    }

    /** De originele kaart; voor JOURNAL_FOLLOWUP uitgebreid met `force_past=true`. */
    private fun forcedPast(original: TriggerCandidate): String? {
        // A missing card stays missing for every source type.
        val existing = original.contextJson ?: return null
        // Alleen JOURNAL_FOLLOWUP wordt aangepast — elke andere bron krijgt
        // haar kaart ongewijzigd door.
        if (original.sourceType != TriggerSourceType.JOURNAL_FOLLOWUP) return existing
        return runCatching {
            // A JSON value that is not an object is returned as is. Unparseable JSON falls back to
            // the original card through getOrDefault.
            val obj = Json.parseToJsonElement(existing) as? JsonObject ?: return existing
            // event_when valt weg; de kaart krijgt een force_past-marker.
            JsonObject(obj.filterKeys { key -> key != "event_when" } + ("force_past" to JsonPrimitive(true)))
                .toString()
        }.getOrDefault(existing)
    }

    /**
     * Plant de her-vraag voor [triggerId] om [hhmm] in. Zonder id of zonder
     * bekende kandidaat gebeurt er niets.
     */
    suspend fun schedule(context: Context, triggerId: String?, hhmm: String) {
        val id = triggerId ?: return
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).triggerCandidateDao()
        val original = dao.get(id) ?: return
        val now = System.currentTimeMillis()
        val candidate = candidateFor(original, hhmm, now, ZoneId.systemDefault())
        if (candidate == null) {
            DecisionLog.record(app, "later opnieuw vragen om $hhmm niet ingepland (tijd voorbij, te laat of onleesbaar)")
            return
        }
        // The candidate is stored before it is handed to the scheduler.
        dao.upsert(candidate)
        TriggerScheduler(app).schedule(candidate)
        DecisionLog.record(app, "later opnieuw vragen: ${original.sourceType} om $hhmm ingepland (${candidate.id})")
    }
}
