package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking

/**
 * De dag-einde close-out.
 *
 * Een vraag zonder enige antwoordpoging (neverAsked) die de dagovergang over komt, wordt als
 * ONDERDRUKT gerapporteerd via [QuestionOutcomeReporter]. De reden maakt het onderscheid:
 * stil door de huisregel → HUISREGEL, stil door een [QuietGuard]-venster → RUST, anders →
 * VENSTER_VERLOPEN. Daarna wordt het aanbod opgeruimd zodat het niet blijft hangen.
 * Puur data + timing in [due]/[closeOut]; de Android-lus staat in [run].
 */
object DayEndCloseOut {

    /** Vroeg na 00:00 blijven kandidaten van gisteren nog even ongemoeid. */
    private const val GRACE_AFTER_MIDNIGHT_MS = 2 * 60 * 60 * 1000L

    /** Hoeveel dagen terug de sweep naar open kandidaten kijkt. */
    private const val LOOKBACK_DAYS = 3L

    /** Niet stil ⇒ VENSTER_VERLOPEN; stil door de huisregel ⇒ HUISREGEL; anders stil ⇒ RUST. */
    fun reasonFor(quiet: Boolean, byFloor: Boolean): OutcomeReason = when {
        // The house-rule flag only counts when the verdict is quiet; byFloor without quiet still
        // yields VENSTER_VERLOPEN.
        quiet -> if (byFloor) OutcomeReason.HUISREGEL else OutcomeReason.RUST
        else -> OutcomeReason.VENSTER_VERLOPEN
    }

    /**
     * Welke kandidaten deze dag-einde-run afwikkelt. Pure Kotlin.
     *  - [candidates]: never-asked kandidaten.
     *  - [startOfToday]: begin van de huidige dag.
     *  - [now]: huidige tijd.
     * Alleen PENDING/DEFERRED kandidaten gepland vóór [startOfToday] zijn aan de beurt — en pas
     * als we voorbij [GRACE_AFTER_MIDNIGHT_MS] na 00:00 zijn.
     */
    fun due(
        candidates: List<TriggerCandidate>,
        startOfToday: Long,
        now: Long,
    ): List<TriggerCandidate> {
        // Nothing is due until two hours after local midnight, so a run at 01:30 closes nothing;
        // at exactly 02:00 it proceeds, because the check is strict.
        if (now < startOfToday + GRACE_AFTER_MIDNIGHT_MS) return emptyList()
        return candidates.filter {
            val waiting = it.status == TriggerStatus.PENDING || it.status == TriggerStatus.DEFERRED
            // Strictly before: a candidate scheduled exactly at midnight belongs to today and is
            // left alone.
            val beforeDayStart = it.scheduledAt < startOfToday
            waiting && beforeDayStart
        }
    }

    /**
     * Voert de close-out uit: voor elke due kandidaat van een bron die we rapporteren, leg de
     * uitkomst vast via [report] en ruim het aanbod op via [expire].
     */
    fun closeOut(
        candidates: List<TriggerCandidate>,
        startOfToday: Long,
        now: Long,
        reasonOf: (TriggerCandidate) -> OutcomeReason,
        report: (TriggerCandidate, OutcomeReason) -> Unit,
        expire: (TriggerCandidate) -> Unit,
    ) {
        // Each candidate is reported before it is expired. If report or the upsert throws, the
        // loop stops and the remaining candidates stay open for a later run.
        for (c in due(candidates, startOfToday, now)) {
            // Alleen bronnen waarvan de uitkomst gerapporteerd wordt.
            if (!QuestionOutcomeCodes.isReported(c.sourceType)) continue
            report(c, reasonOf(c))
            expire(c)
        }
    }

    /**
     * Nachtelijke sweep. Leest de never-asked kandidaten van de afgelopen [LOOKBACK_DAYS] dagen
     * tot het begin van vandaag, bepaalt per kandidaat de reden en sluit af.
     */
    suspend fun run(context: Context, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()) {
        val db = NareaDatabase.get(context.applicationContext)
        val startOfToday = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone)
            .atStartOfDay(zone).toInstant().toEpochMilli()
        // The lookback is a fixed 3 × 86,400,000 = 259,200,000 ms, not three calendar days, so it
        // can differ by an hour across a DST change.
        val since = startOfToday - LOOKBACK_DAYS * 24 * 60 * 60 * 1000L

        val dao = db.triggerCandidateDao()
        val candidates = dao.neverAskedBetween(since, startOfToday)
        // With no candidates, the house rules and quiet windows are never read.
        if (candidates.isEmpty()) return

        // If reading the house rule fails, floor becomes null instead of aborting the whole sweep.
        val floor = runCatching { HouseRulesLocal.morningFloorMinute(context) }.getOrNull()
        closeOut(
            candidates = candidates,
            startOfToday = startOfToday,
            now = now,
            // Reden per kandidaat: wat zou QuietGuard op het geplande moment besloten hebben?
            // Mislukt het opvragen, dan geldt het als niet stil.
            reasonOf = { c ->
                val windows = runCatching {
                    // reasonOf is not a suspend lambda, so the DAO call blocks the calling thread.
                    // If the read fails, the candidate is judged with no quiet windows.
                    runBlocking { db.quietWindowDao().active(c.scheduledAt) }
                }.getOrDefault(emptyList())
                val verdict = runCatching {
                    // If decide throws, the verdict is null, which counts as not quiet and so
                    // gives VENSTER_VERLOPEN.
                    QuietGuard.decide(
                        c.sourceType,
                        windows,
                        floor,
                        c.scheduledAt,
                        c.scheduledAt,
                        zone,
                        c.sourceReferenceId,
                    )
                }.getOrNull()
                reasonFor(quiet = verdict?.quiet == true, byFloor = verdict?.byFloor == true)
            },
            report = { c, reason ->
                QuestionOutcomeReporter.report(
                    context,
                    c.id,
                    c.sourceType,
                    QuestionOutcome.ONDERDRUKT,
                    reason,
                    c.scheduledAt,
                )
            },
            expire = { c ->
                runBlocking {
                    // Once marked EXPIRED, the candidate is no longer PENDING/DEFERRED, so due()
                    // skips it on later runs. This write is not wrapped, unlike the scheduler
                    // cancel below.
                    dao.upsert(c.copy(status = TriggerStatus.EXPIRED))
                }
                CheckNotification.cancel(context, c.id)
                runCatching { TriggerScheduler(context).cancel(c) }
            },
        )
    }
}
