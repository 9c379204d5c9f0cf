package com.pritevo.app.proactive

import android.content.Context

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.memory.PatternDomains
import com.pritevo.app.memory.PatternPhrase

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Planea para hoy los patrones de diario activos: por cada patrón cuya hora aún no ha pasado crea
 * o actualiza un [TriggerCandidate] y lo programa con [TriggerScheduler].
 */
class JournalPatternScheduler(private val context: Context) {

    suspend fun scheduleToday() {
        // Si QuietStart no permite planear, no se hace nada. No se cancela lo ya programado.
        if (!QuietStart.mayPlan(context, null)) return
        val db = NareaDatabase.get(context)
        val today = LocalDate.now()
        val now = LocalDateTime.now()

        val dayPatterns = db.journalPatternDao().activePatterns()
            .filter { scheduledOnDay(it.daysOfWeek, today) }

        // Como máximo una pregunta por dominio al día; el reparto se calcula sobre los patrones
        // de hoy.
        val keptIds = JournalPatternDayPlan
            .firstPerDomain(dayPatterns.map { JournalPatternDayPlan.Item(it.id, it.timeOfDay, it.spokenMessage) })
            .toSet()
        // Dominios cuyas preguntas el usuario ha desactivado.
        val optedOut = DomainOptOut.optedOut(context)

        for (p in dayPatterns) {
            // A time that fails to parse skips the pattern for today without error.
            val t = runCatching { LocalTime.parse(p.timeOfDay) }.getOrNull() ?: continue
            val at = LocalDateTime.of(today, t)
            // A time equal to now is also skipped.
            if (!at.isAfter(now)) continue // la hora ya pasó hoy
            val triggerTime = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

            // The lookup key includes triggerTime, so a pattern whose time of day changed finds no
            // candidate here and a new one is created.
            val existing = db.triggerCandidateDao()
                .findBySource(TriggerSourceType.JOURNAL_PATTERN, p.id, triggerTime)
            val domain = PatternDomains.of(p.spokenMessage)
            if (p.id !in keptIds || domain in optedOut) {
                // Fuera del límite diario o con el dominio desactivado: un candidato pendiente se
                // marca EXPIRED y se retiran su alarma y su notificación.
                if (existing != null && existing.status == TriggerStatus.PENDING) {
                    // The status is saved first. Failures while removing the alarm or notification
                    // are swallowed, so the candidate stays EXPIRED even if cancelling fails.
                    db.triggerCandidateDao().upsert(existing.copy(status = TriggerStatus.EXPIRED))
                    runCatching { TriggerScheduler(context).cancel(existing) }
                    runCatching { CheckNotification.cancel(context, existing.id) }
                }
                continue
            }

            // The variant depends on the epoch day and the hour, so the same pattern can get a
            // different question on another day.
            val question = PatternDomains.questionForDay(
                p.spokenMessage,
                PatternPhrase.decode(p.spokenVariations),
                today.toEpochDay().toInt(),
                t.hour,
            )
            val planned = JournalTriggerSource.candidateForPattern(
                patternId = p.id,
                spokenMessage = question,
                visualMessage = question,
                scheduledAt = triggerTime,
                contextJson = JournalTriggerSource.contextForPattern(
                    p.spokenMessage,
                    p.spokenVariations,
                ),
            )
            val candidate = when {
                existing == null -> planned
                // Ya no está pendiente: se deja tal cual.
                existing.status != TriggerStatus.PENDING -> existing
                // Pendiente con otro texto o contexto: se actualiza a la variante de hoy,
                // conservando el resto del candidato.
                existing.spokenMessage != question || existing.contextJson != planned.contextJson ->
                    existing.copy(spokenMessage = question, visualMessage = question, contextJson = planned.contextJson)
                else -> existing
            }
            // The database is written only when something changed. Scheduling still runs for every
            // candidate that gets here, including ones no longer pending.
            if (candidate != existing) db.triggerCandidateDao().upsert(candidate)
            TriggerScheduler(context).schedule(candidate)
        }
    }
}
