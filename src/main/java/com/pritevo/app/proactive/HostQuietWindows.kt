package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.net.NareaApi
import com.pritevo.app.reminder.WakeQuiet
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Opent en sluit rustvensters die de bewoner aanvroeg, en legt ze vast als
 * [QuietWindow] en als journaal-event.
 */
object HostQuietWindows {

    private val dutch: Locale = Locale("nl", "NL")

    /**
     * Verwerkt een rustverzoek (start/end). Geeft true terug als het verzoek
     * herkend werd.
     */
    suspend fun apply(
        context: Context,
        quietRequest: String?,
        quietUntilIso: String?,
        quietReason: String?,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        when (quietRequest) {
            "start" -> open(context, quietUntilIso, quietReason, now)
            "end" -> close(context, now)
            else -> return false
        }
        // Returns true for any known request, even when open or close changed nothing. Only null
        // or unknown requests give false.
        return true
    }

    /**
     * Verwerkt een verzoek om rust over meerdere dagen (alleen "start").
     * Geeft true als het venster geopend werd.
     */
    suspend fun applyRest(
        context: Context,
        restRequest: String?,
        restUntilIso: String?,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // Only "start" is handled here; multi-day rest is ended through close().
        if (restRequest != "start") return false
        return openMultiDayRest(context, restUntilIso, now)
    }

    /**
     * Bouwt het meerdaags-rustvenster dat [openMultiDayRest] opent, of null als
     * [HostQuietRequest.restEndsAt] geen eindtijd oplevert. Geen IO.
     */
    internal fun restWindow(
        now: Long,
        untilIso: String?,
        reason: String?,
        zone: ZoneId,
    ): QuietWindow? {
        val endAt = HostQuietRequest.restEndsAt(now, untilIso?.let { parseIso(it, zone) }) ?: return null
        // A null or blank reason falls back to "rust".
        val why = reason?.takeIf { it.isNotBlank() } ?: "rust"
        return QuietWindow(
            id = "quiet_rest_multiday",
            startAt = now,
            endAt = endAt,
            reason = why,
            createdAt = now,
            kind = QuietWindowKind.HOST_REST_MULTIDAY,
        )
    }

    private suspend fun openMultiDayRest(context: Context, untilIso: String?, now: Long): Boolean {
        val app = context.applicationContext
        // One zone is used for the window, the refusal reason and the log, so all three agree.
        val zone = ZoneId.systemDefault()
        val window = restWindow(now, untilIso, reason = null, zone = zone)
        if (window == null) {
            // Leg vast waarom het venster niet geopend wordt.
            val reason = when {
                untilIso.isNullOrBlank() -> "geen eindtijd"
                // Parses again with the same zone as restWindow, so an unreadable end time is
                // logged apart from one that restEndsAt refused.
                parseIso(untilIso, zone) == null -> "eindtijd onleesbaar"
                else -> "eindtijd voorbij of langer dan 7 dagen"
            }
            DecisionLog.record(app, DecisionLog.restNotOpened(untilIso, reason))
            return false
        }
        val dao = NareaDatabase.get(app).quietWindowDao()
        // Ruim vensters op die al langer dan de horizon afgelopen zijn.
        runCatching { dao.deleteEndedBefore(now - PRUNE_HORIZON_MS) }
        dao.upsert(window)
        DecisionLog.record(app, DecisionLog.restOpened(window.endAt, untilIso, zone))
        journal(
            app,
            summary = restOpenedSummary(who(app), now, window.endAt, zone),
            eventType = JOURNAL_REST,
            subject = untilIso,
        )
        return true
    }

    /**
     * Splitst de actieve vensters in gewone rustvensters
     * ([QuietWindowKind.HOST_REQUESTED]) en meerdaagse rust
     * ([QuietWindowKind.HOST_REST_MULTIDAY]).
     */
    internal fun closableByHost(active: List<QuietWindow>): Pair<List<QuietWindow>, List<QuietWindow>> =
        active.filter { it.kind == QuietWindowKind.HOST_REQUESTED } to
            active.filter { it.kind == QuietWindowKind.HOST_REST_MULTIDAY }

    /** Journal-eventtypen voor meerdaagse rust. */
    const val JOURNAL_REST = "rust_meerdaags"
    const val JOURNAL_REST_END = "rust_meerdaags_einde"

    /** Ruim oude, afgelopen rustvensters op na deze voorsprong. */
    private const val PRUNE_HORIZON_MS = 3L * 24 * 3600 * 1000

    /**
     * Opent een rustvenster van [startAt] tot de wekker op [endAt] en legt dat
     * vast in het beslislogboek.
     */
    suspend fun openUntilWake(
        context: Context,
        startAt: Long,
        endAt: Long,
        now: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).quietWindowDao()
        val id = WakeQuiet.windowIdFor(endAt)
        val window = QuietWindow(
            id = id,
            startAt = startAt,
            endAt = endAt,
            reason = "tot wekker",
            createdAt = now,
            kind = QuietWindowKind.HOST_REQUESTED,
        )
        dao.upsert(window)
        runCatching {
            // A logging failure does not throw after the window is already stored.
            DecisionLog.record(app, DecisionLog.wakeQuietOpened(startAt, endAt, ZoneId.systemDefault()))
        }
    }

    /** Schrijft een journaalregel voor een rustvenster tot de wekker. */
    suspend fun journalWakeQuiet(context: Context, startAt: Long, endAt: Long) {
        val app = context.applicationContext
        journal(
            app,
            summary = "${who(app)} zette een wekker voor ${clock(endAt)}; rust van " +
                "${clock(startAt)} tot de wekker. Medicijnen en het oplichtingsschild " +
                "blijven werken.",
        )
    }

    /**
     * Sluit de al begonnen wekker-rustvensters door hun eindtijd op [now] te
     * zetten.
     */
    suspend fun closeWakeWindows(context: Context, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).quietWindowDao()
        // A failed read counts as no open windows, so the call ends quietly.
        val active = runCatching { dao.active(now) }.getOrDefault(emptyList())
        val open = active.filter {
            // Only wake windows that have already begun are closed, so a later alarm's window
            // stays intact. Ids made in open() are "quiet_host_" plus a UUID, which is hex and so
            // can never continue with "wake_".
            it.kind == QuietWindowKind.HOST_REQUESTED && it.id.startsWith("quiet_host_wake_") && it.startAt <= now
        }
        // Returns early so the decision log records a close only when something was closed.
        if (open.isEmpty()) return
        for (w in open) dao.upsert(w.copy(endAt = now))
        runCatching { DecisionLog.record(app, DecisionLog.wakeQuietClosedHostUp()) }
    }

    private suspend fun close(context: Context, now: Long) {
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).quietWindowDao()
        // This read is not wrapped, so a database failure here propagates out of apply.
        val active = dao.active(now)
        val (open, openRest) = closableByHost(active)
        // Closing sets endAt to now instead of deleting, so the window stays on record until
        // pruning removes it.
        for (w in open) dao.upsert(w.copy(endAt = now))
        for (w in openRest) dao.upsert(w.copy(endAt = now))
        if (open.isNotEmpty()) {
            journal(app, summary = "${who(app)} wilde weer bereikbaar zijn om ${clock(now)}.")
        }
        if (openRest.isEmpty()) return
        journal(
            app,
            summary = restClosedSummary(who(app), now, ZoneId.systemDefault()),
            eventType = JOURNAL_REST_END,
        )
    }

    private suspend fun open(context: Context, untilIso: String?, reason: String?, now: Long) {
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).quietWindowDao()
        // Ruim vensters op die al langer dan de horizon afgelopen zijn.
        runCatching { dao.deleteEndedBefore(now - PRUNE_HORIZON_MS) }
        // Eindtijden van de rustvensters die nu al openstaan.
        val existing = runCatching {
            // Only the end times of ordinary windows are passed on; multi-day rest does not affect
            // the new end time.
            dao.active(now).filter { it.kind == QuietWindowKind.HOST_REQUESTED }.map { it.endAt }
        }.getOrDefault(emptyList())
        // Without a zone argument, parseIso reads a bare local time in the system zone.
        val endAt = HostQuietRequest.endsAtWithExisting(now, untilIso?.let { parseIso(it) }, existing)
        DecisionLog.record(context, DecisionLog.quietOpened(endAt, untilIso, ZoneId.systemDefault()))
        val entry = QuietWindow(
            id = "quiet_host_${UUID.randomUUID()}",
            startAt = now,
            endAt = endAt,
            reason = reason?.takeIf { it.isNotBlank() } ?: "niet gestoord worden",
            createdAt = now,
            kind = QuietWindowKind.HOST_REQUESTED,
        )
        dao.upsert(entry)
        journal(
            app,
            summary = "${who(app)} vroeg om rust van ${clock(now)} tot ${clock(endAt)}. " +
                "Medicijnen en het oplichtingsschild blijven werken.",
            subject = localEndIso(endAt, ZoneId.systemDefault()),
        )
    }

    /**
     * A blank profile name falls back to "De bewoner".
     */
    private fun who(context: Context): String =
        Profile.name(context).ifBlank { "De bewoner" }

    private suspend fun journal(
        context: Context,
        summary: String,
        eventType: String = "rust",
        subject: String? = null,
    ) {
        // Without a household nothing is sent. Any API failure is swallowed, so journaling never
        // undoes or blocks the stored window.
        val householdId = HouseholdSession.householdId(context) ?: return
        runCatching {
            val api = NareaApi().apply {
                deviceToken = HouseholdSession.deviceToken(context)
            }
            // A null or blank subject uses the call without a subject.
            if (subject.isNullOrBlank()) {
                api.addJournalEvent(householdId, eventType, summary)
            } else {
                api.addJournalEvent(householdId, eventType, summary, subject)
            }
        }
    }

    /** ISO-stempel (offset, seconden) van een lokale ms-tijd. */
    internal fun localEndIso(epochMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMs).atZone(zone).toOffsetDateTime()
            .withNano(0)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun clock(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Journaalzin bij het opheffen van meerdaagse rust. */
    internal fun restClosedSummary(who: String, now: Long, zone: ZoneId): String =
        "$who wilde weer bereikbaar zijn om " +
            Instant.ofEpochMilli(now).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm")) +
            "; de rust voor meerdere dagen is opgeheven."

    /** Journaalzin bij het openen van meerdaagse rust, met dag en klok. */
    internal fun restOpenedSummary(who: String, now: Long, endsAt: Long, zone: ZoneId): String {
        // The Dutch locale is needed for the day and month names.
        fun stamp(t: Long) = Instant.ofEpochMilli(t).atZone(zone)
            .format(DateTimeFormatter.ofPattern("EEEE d MMMM 'om' HH:mm", dutch))
        return "$who vroeg om rust voor meerdere dagen: van ${stamp(now)} tot ${stamp(endsAt)}. " +
            "Medicijnen, afspraken en het oplichtingsschild blijven werken."
    }

    /**
     * Leest een ISO-tijd met offset, of anders een lokale datum-tijd in [zone].
     * Geeft null als de tekst leeg of onleesbaar is.
     */
    internal fun parseIso(iso: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val trimmed = iso.trim()
        if (trimmed.isEmpty()) return null
        // Text with an offset is taken as is. Text without one fails here and is then read in
        // zone.
        return runCatching { OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }
            .getOrElse {
                // Val terug op een kale lokale datum-tijd in de gevraagde zone.
                runCatching {
                    LocalDateTime.parse(trimmed).atZone(zone).toInstant().toEpochMilli()
                }.getOrNull()
            }
    }
}
