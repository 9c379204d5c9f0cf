package com.pritevo.app.agenda

import android.content.Context
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentDao
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.CommitmentState
import com.pritevo.app.proactive.QuietWindow
import com.pritevo.app.proactive.QuietWindowKind
import com.pritevo.app.proactive.TravelAwareQuietWindow
import com.pritevo.app.proactive.quietWindowIdFor
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.reminder.TravelLeadTime
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Implementation of [AgendaRepository] over the [CommitmentDao]: an agenda
 * row is an `Appointment`-kind [Commitment], and "upcoming" is a time-window
 * query over it ([CommitmentDao.between]).
 *
 * A captured appointment is also scheduled for a reminder
 * ([ReminderScheduler.schedule]) and written to the device's native calendar
 * ([CalendarSync]) when those optional collaborators are present.
 */
class CommitmentBackedAgendaRepository(
    private val dao: CommitmentDao,
    private val scheduler: ReminderScheduler? = null,
    private val context: Context? = null,
    private val zone: ZoneId = ZoneId.systemDefault(),
) : AgendaRepository {

    override suspend fun capture(naturalLanguage: String): AgendaItem {
        val draft = NaturalLanguageAgendaParser.parse(naturalLanguage)
        val whenMillis = draft?.whenDateTime?.atZone(zone)?.toInstant()?.toEpochMilli()
            // Without a parsed time, keep the utterance as a title with a
            // placeholder timestamp (1h from now) so it's still capturable.
            ?: (System.currentTimeMillis() + 3_600_000)
        // When the parser yields no title, the trimmed utterance is used, falling back to
        // "Notitie" if blank.
        val title = draft?.title ?: naturalLanguage.trim().ifBlank { "Notitie" }
        return insertAppointment(title, whenMillis)
    }

    /**
     * Deterministic capture at an exact wall-clock time, idempotent on
     * (title, day). If a matching appointment already exists on that day, its
     * end is corrected instead of creating a second row for the same block.
     */
    override suspend fun captureAt(
        title: String,
        whenEpochMillis: Long,
        endEpochMillis: Long?,
        departureEpochMillis: Long?,
    ): AgendaItem {
        // The day boundary is taken in the configured zone, so the same instant can fall on
        // different days under different zones.
        val day = Instant.ofEpochMilli(whenEpochMillis).atZone(zone).toLocalDate()
        val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // The day length is fixed at 86,400,000 ms, so on a daylight-saving change the window
        // overshoots or falls short of the local day by an hour.
        val dayEnd = dayStart + 24L * 60 * 60 * 1000
        val normalized = title.trim().ifBlank { "Afspraak" }
        // Only the first row in that window whose description matches the trimmed title, ignoring
        // case, is treated as the same block; any further duplicates are left alone.
        val existing = dao.between(dayStart, dayEnd)
            .firstOrNull { it.description.equals(normalized, ignoreCase = true) }
        if (existing != null) {
            // Fall back to the stored end when none was given — never clobber
            // an existing end with null (or open a window for a point event
            // that never had an end).
            (endEpochMillis ?: existing.endAt)?.let { applyEnd(existing, it, departureEpochMillis) }
            return existing.toAgendaItem()
        }
        return insertAppointment(normalized, whenEpochMillis, endEpochMillis, departureEpochMillis)
    }

    override suspend fun upcoming(withinDays: Int): List<AgendaItem> {
        val now = System.currentTimeMillis()
        // Multiplying by 24L widens to Long before the Int can overflow; 7 days gives 604,800,000
        // ms.
        val end = now + withinDays * 24L * 60 * 60 * 1000
        // Start the window a little before "now" so an event that started
        // moments ago still shows up.
        return dao.between(from = now - 3_600_000, to = end).map { it.toAgendaItem() }
    }

    override suspend fun recall(query: String): List<AgendaItem> =
        dao.search(query.lowercase()).map { it.toAgendaItem() }

    override suspend fun remove(query: String) = dao.deleteByQuery(query.lowercase())

    override suspend fun updateEnd(query: String, endEpochMillis: Long, departureEpochMillis: Long?): AgendaItem? {
        val target = pickForUpdate(dao.search(query.lowercase())) ?: return null
        val startAt = target.dueAt ?: return null
        // This repeats the range check in applyEnd so an invalid end is reported to the caller as
        // null rather than silently ignored.
        if (endEpochMillis <= startAt) return null
        applyEnd(target, endEpochMillis, departureEpochMillis)
        return target.toAgendaItem()
    }

    /**
     * Persist an event's end and react: open/update the self-quiet window,
     * and repair the calendar event so its END TIME reflects [endEpochMillis].
     * A no-op without a due time or when the range is invalid (end ≤ start).
     */
    private suspend fun applyEnd(
        target: Commitment,
        endEpochMillis: Long,
        departureEpochMillis: Long?,
    ) {
        // captureAt reaches here without updateEnd's checks, so this guard is what stops a null
        // start or an end at or before the start.
        val startAt = target.dueAt ?: return
        if (endEpochMillis <= startAt) return
        // The end is stored before the quiet window and calendar are touched, so their failures
        // never lose it.
        dao.updateEnd(target.id, endEpochMillis)
        openQuietWindowFor(target.id, target.description, startAt, endEpochMillis, departureEpochMillis)
        // Correct the existing calendar event in place (single entry, new end
        // time) — never add a second event for the same block.
        context?.let { ctx ->
            runCatching { CalendarSync.updateEventEnd(ctx, target.description, startAt, endEpochMillis) }
        }
    }

    /**
     * Open a self-quiet [QuietWindow] for an appointment that has both a
     * start and an end. No-ops without an end, when end ≤ start, or without
     * a context.
     */
    private suspend fun openQuietWindowFor(
        commitmentId: String,
        title: String,
        startAt: Long,
        endAt: Long?,
        departureAt: Long? = null,
    ) {
        if (endAt == null || endAt <= startAt) return
        val ctx = context ?: return
        // The window takes the departure time into account when one is given.
        val window = TravelAwareQuietWindow.windowFor(startAt, endAt, departureAt) ?: return
        // The window kind is chosen from the title alone.
        val kind = if (TravelLeadTime.isMedical(title)) QuietWindowKind.MEDICAL else QuietWindowKind.SOCIAL
        runCatching {
            NareaDatabase.get(ctx).quietWindowDao().upsert(
                QuietWindow(
                    id = quietWindowIdFor(commitmentId),
                    // The range is inclusive; the stored end is exclusive.
                    startAt = window.first,
                    endAt = window.last + 1,
                    reason = title,
                    sourceCommitmentId = commitmentId,
                    createdAt = System.currentTimeMillis(),
                    kind = kind,
                ),
            )
        }
    }

    // ------------------------------------------------------------------
    // internals
    // ------------------------------------------------------------------

    private suspend fun insertAppointment(
        title: String,
        whenEpochMillis: Long,
        endEpochMillis: Long? = null,
        departureEpochMillis: Long? = null,
    ): AgendaItem {
        val row = Commitment(
            id = UUID.randomUUID().toString(),
            description = title,
            dueAt = whenEpochMillis,
            kind = CommitmentKind.APPOINTMENT,
            state = CommitmentState.OPEN,
            createdAt = System.currentTimeMillis(),
            endAt = endEpochMillis,
        )
        dao.insert(row)
        // The returned item carries no end time; the end lives only on the stored row.
        val item = AgendaItem(id = row.id, title = title, whenEpochMillis = whenEpochMillis)
        // Unlike the calendar and quiet-window writes, a throw from schedule is not caught and
        // leaves the row already inserted.
        scheduler?.schedule(item)
        // Best-effort native calendar write — a failure never fails capture.
        context?.let { ctx -> runCatching { CalendarSync.insertEvent(ctx, item.title, item.whenEpochMillis, endEpochMillis) } }
        // Record the self-quiet rest window alongside the appointment.
        openQuietWindowFor(row.id, title, whenEpochMillis, endEpochMillis, departureEpochMillis)
        return item
    }

    /**
     * Pick a single appointment to mutate from the candidates a free-text
     * query matched: the soonest OPEN appointment that is not yet past.
     */
    private fun pickForUpdate(matches: List<Commitment>): Commitment? {
        val now = System.currentTimeMillis()
        // A null due time counts as 0 and is filtered out with anything already past, so only a
        // future OPEN match can be picked, the soonest first; with no candidate the result is
        // null.
        return matches
            .filter { it.state == CommitmentState.OPEN && (it.dueAt ?: 0L) >= now }
            .minByOrNull { it.dueAt ?: Long.MAX_VALUE }
    }

    /**
     * A missing due time shows as epoch 0.
     */
    private fun Commitment.toAgendaItem() = AgendaItem(id = id, title = description, whenEpochMillis = dueAt ?: 0L)
}
