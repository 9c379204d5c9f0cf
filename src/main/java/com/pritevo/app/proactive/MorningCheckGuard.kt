package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Bewaakt de ochtendcheck: het venster sluit om [WINDOW_END_HOUR] uur, een stille check wordt
 * hooguit één keer per dag opnieuw ingepland en een vasthouden buiten huis is begrensd.
 */
object MorningCheckGuard {

    /** Bovengrens op hoe lang een ochtendcheck vastgehouden mag worden. */
    const val HOLD_CAP_MS = 60 * 60 * 1000L

    /** Afstand tussen nu en de enige nieuwe poging. */
    const val REPLAN_GAP_MS = 15 * 60_000L

    /** Uur waarop het ochtendvenster sluit. */
    const val WINDOW_END_HOUR = 12

    @Volatile
    private var shared: Notes? = null

    private fun isMorningCheck(type: TriggerSourceType): Boolean =
        type == TriggerSourceType.MORNING_WELLNESS_CHECKIN

    /**
     * Het ochtendvenster sluit op [WINDOW_END_HOUR] op de dag uit [sourceReferenceId]; is die
     * geen geldige datum, dan telt de dag van [scheduledAt].
     */
    fun windowEndAt(sourceReferenceId: String?, scheduledAt: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Only an ISO date such as yyyy-MM-dd parses. A null or unparseable id falls back to the
        // day of scheduledAt in the given zone.
        val day = sourceReferenceId?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: Instant.ofEpochMilli(scheduledAt).atZone(zone).toLocalDate()
        return day.atTime(WINDOW_END_HOUR, 0).atZone(zone).toInstant().toEpochMilli()
    }

    fun windowClosed(
        type: TriggerSourceType,
        sourceReferenceId: String?,
        scheduledAt: Long,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean =
        isMorningCheck(type) &&
            now >= windowEndAt(sourceReferenceId, scheduledAt, zone)

    /** Een rustuur houdt niets vast; anders beslist [AwaySuppression]. */
    fun holdActive(
        type: TriggerSourceType,
        awayFromHome: Boolean,
        offHomeNetwork: Boolean,
        quiet: Boolean,
    ): Boolean =
        !quiet && AwaySuppression.shouldHold(
            type,
            awayFromHome,
            offHomeNetwork,
        )

    /** Kopie van de kandidaat, opnieuw in afwachting op [at]. */
    fun replannedCandidate(candidate: TriggerCandidate, at: Long, now: Long): TriggerCandidate =
        candidate.copy(
            scheduledAt = at,
            validUntil = null,
            status = TriggerStatus.PENDING,
            createdAt = now,
        )

    /**
     * A morning check's spacing never expires.
     */
    fun spacingMayExpire(type: TriggerSourceType): Boolean =
        !isMorningCheck(type)

    /**
     * No start means no cap. A hold that began exactly 3,600,000 ms ago is already capped.
     */
    fun holdCapped(type: TriggerSourceType, heldSince: Long?, now: Long): Boolean =
        isMorningCheck(type) && heldSince != null &&
            now - heldSince >= HOLD_CAP_MS

    sealed interface Next {
        data class Replan(val at: Long) : Next
        object Lost : Next
    }

    /**
     * Een ochtendcheck die stil afloopt krijgt hooguit één nieuwe poging, mits die nog vóór het
     * einde van het venster valt; al het andere gaat verloren.
     */
    fun onSilentExit(
        type: TriggerSourceType,
        sourceReferenceId: String?,
        scheduledAt: Long,
        now: Long,
        replanDone: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Next {
        // Other trigger types, or a day already replanned, are never replanned again.
        if (!isMorningCheck(type) || replanDone) {
            return Next.Lost
        }
        val at = now + REPLAN_GAP_MS
        // Strictly before the window end. With a 12:00 end, a silent exit at 11:40 replans for
        // 11:55, but one at 11:50 would land on 12:05 and is lost.
        return if (at < windowEndAt(sourceReferenceId, scheduledAt, zone)) Next.Replan(at) else Next.Lost
    }

    /** Rust wint; daarna "niet thuis", daarna "telefoon bezet". */
    fun deferReason(
        quiet: Boolean,
        byFloor: Boolean,
        heldOffHome: Boolean,
        busy: Boolean,
    ): OutcomeReason? = when {
        // A quiet hour outranks everything. byFloor only picks between the two quiet reasons.
        quiet -> if (byFloor) OutcomeReason.HUISREGEL else OutcomeReason.RUST
        heldOffHome -> OutcomeReason.NIET_THUIS
        busy -> OutcomeReason.TELEFOON_BEZET
        else -> null
    }

    /**
     * With no recorded deferral, the loss is put down to the window expiring.
     */
    fun lostReason(lastDeferReason: OutcomeReason?): OutcomeReason =
        lastDeferReason ?: OutcomeReason.VENSTER_VERLOPEN

    /** Gedeelde [Notes], lui aangemaakt. */
    fun notes(context: Context): Notes {
        shared?.let { return it }
        // Double-checked under the object lock with the volatile field, so all callers share one
        // Notes and its lock.
        return synchronized(this) {
            shared ?: Notes(PrefsNotesStore(context)).also { shared = it }
        }
    }

    fun heldSince(
        notes: Notes,
        id: String,
        type: TriggerSourceType,
        awayFromHome: Boolean,
        offHomeNetwork: Boolean,
        quiet: Boolean,
        now: Long,
    ): Long? =
        if (!isMorningCheck(type)) null
        else notes.holdStart(id, holdActive(type, awayFromHome, offHomeNetwork, quiet), now)

    /** Of de check nu onder een rustvenster of huisregel valt; bij een fout: niet stil. */
    private fun quietNow(context: Context, triggerId: String, now: Long): Boolean =
        runCatching {
            // Blocks the calling thread until the database answers. A missing candidate or any
            // thrown error counts as not quiet.
            runBlocking(Dispatchers.IO) {
                val db = NareaDatabase.get(context)
                val candidate = db.triggerCandidateDao().get(triggerId) ?: return@runBlocking false
                val windows = db.quietWindowDao().active(now)
                QuietGuard.decide(
                    candidate.sourceType,
                    windows,
                    HouseRulesLocal.morningFloorMinute(context),
                    now,
                    candidate.scheduledAt,
                    ZoneId.systemDefault(),
                    candidate.sourceReferenceId,
                ).quiet
            }
        }.getOrDefault(false)

    fun heldSinceFor(
        context: Context,
        triggerId: String,
        type: TriggerSourceType,
        awayFromHome: Boolean,
        offHomeNetwork: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Long? {
        if (!isMorningCheck(type)) return null
        val quiet = quietNow(context, triggerId, now)
        return runCatching {
            heldSince(notes(context), triggerId, type, awayFromHome, offHomeNetwork, quiet, now)
        }.getOrNull()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("morning_check_replan", Context.MODE_PRIVATE)

    /** Plant een stille ochtendcheck hooguit één keer per dag opnieuw in. */
    suspend fun replanOnce(
        context: Context,
        dao: TriggerCandidateDao,
        candidate: TriggerCandidate,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!isMorningCheck(candidate.sourceType)) return false
        // The key is the reference id as it stands, or today's date in the default zone. The
        // single stored key holds one day only, so marking a new day forgets the old one.
        val day = candidate.sourceReferenceId ?: LocalDate.now().toString()
        val done = prefs(context).getString("replanned_day", null) == day
        val next = onSilentExit(
            candidate.sourceType,
            candidate.sourceReferenceId,
            candidate.scheduledAt,
            now,
            replanDone = done,
        ) as? Next.Replan ?: return false
        val replanned = replannedCandidate(candidate, next.at, now)
        // The day is marked before the upsert and scheduling, so if either throws, that day still
        // counts as replanned and gets no second try.
        prefs(context).edit().putString("replanned_day", day).apply()
        dao.upsert(replanned)
        TriggerScheduler(context).schedule(replanned)
        // A journal failure does not undo a replan that already happened.
        runCatching {
            DeliveryJournal.record(
                context,
                candidate.id,
                "ochtendcheck opnieuw ingepland, een keer",
            )
        }
        return true
    }

    @Serializable
    private data class Note(
        /** [OutcomeReason.code] van het laatste uitstel. */
        val reason: String? = null,
        /** Sinds wanneer de check wordt vastgehouden. */
        val heldSince: Long? = null,
        /** Laatste bijwerking, gebruikt om de nieuwste notities te bewaren. */
        val at: Long = 0,
    )

    /** Notities per trigger-id, als JSON in een [OutcomeStore]. */
    class Notes(private val store: OutcomeStore) {

        /**
         * Each load-change-save runs under this lock, so concurrent updates in this process are
         * not lost.
         */
        private val lock = Any()

        private val json = Json { ignoreUnknownKeys = true }

        private val serializer: KSerializer<Map<String, Note>> =
            MapSerializer(String.serializer(), Note.serializer())

        /**
         * Missing or corrupt JSON reads as an empty map, and the next save replaces the stored
         * value.
         */
        private fun load(): MutableMap<String, Note> = runCatching {
            store.read()?.let { json.decodeFromString(serializer, it) }
        }.getOrNull()?.toMutableMap() ?: mutableMapOf()

        /** Bewaart alleen de [MAX_NOTES] meest recente notities. */
        private fun save(map: Map<String, Note>) {
            // The newest 24 by at are kept and older ones are dropped for good. A cleared hold
            // does not bump at.
            val bewaarste = map.entries
                .sortedByDescending { it.value.at }
                .take(MAX_NOTES)
                .associate { it.key to it.value }
            store.write(json.encodeToString(serializer, bewaarste))
        }

        fun reasonOf(id: String): OutcomeReason? = synchronized(lock) {
            load()[id]?.reason?.let { code -> OutcomeReason.values().find { it.code == code } }
        }

        fun noteDefer(id: String, reason: OutcomeReason?, now: Long) {
            synchronized(lock) {
                val map = load()
                val note = map[id] ?: Note()
                // A null reason clears the stored reason but keeps heldSince.
                map[id] = note.copy(reason = reason?.code, at = now)
                save(map)
            }
        }

        /**
         * Begin van het huidige vasthouden: gezet bij het eerste actieve vasthouden, gewist zodra
         * het vasthouden stopt.
         */
        fun holdStart(id: String, holdActive: Boolean, now: Long): Long? = synchronized(lock) {
            val map = load()
            val note = map[id] ?: Note()
            if (!holdActive) {
                // Writes only when there is a start to clear, so idle calls cost no store write.
                if (note.heldSince != null) {
                    map[id] = note.copy(heldSince = null)
                    save(map)
                }
                null
            } else {
                // An existing start is kept, so the hold cap counts from the first active hold,
                // not the latest call.
                note.heldSince ?: run {
                    // The at value is raised so that a fresh hold is among the newest notes and
                    // survives trimming in save.
                    map[id] = note.copy(heldSince = now, at = max(note.at, now))
                    save(map)
                    now
                }
            }
        }

        private companion object {
            const val MAX_NOTES = 24
        }
    }

    private class PrefsNotesStore(context: Context) : OutcomeStore {
        private val prefs = context.applicationContext
            .getSharedPreferences("morning_check_notes", Context.MODE_PRIVATE)
        override fun read(): String? = prefs.getString("notes", null)
        override fun write(value: String) {
            prefs.edit().putString("notes", value).apply()
        }
    }
}
