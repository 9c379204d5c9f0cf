package com.pritevo.app.family.ui

import com.pritevo.app.family.net.JournalEvent
import com.pritevo.app.family.net.MedicationDoseDto
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.family.net.MedicationTakenEntry
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.proactive.scheduledOnDay
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Bouwt de dagweergave: de gebeurtenissen en de medicatie van vandaag.
 *
 * Dagdelen:
 *
 *  - ochtend   = vóór 12:00
 *  - middag    = 12:00–17:00
 *  - avond     = vanaf 17:00
 *
 * Gebeurtenissen komen uit de journal-feed en dragen de velden
 * `summary`, `event_at`/`created_at` en `event_type`.
 */
object DayTimeline {

    // Buiten dit venster is een dosis "gemist" i.p.v. "te nemen".
    const val MISSED_AFTER_MINUTES = 60

    /**
     * Boundaries go to the later part: 12:00 is afternoon and 17:00 is evening.
     */
    fun partOf(time: LocalTime): DayPart = when {
        time.hour < 12 -> DayPart.MORNING
        time.hour < 17 -> DayPart.AFTERNOON
        else -> DayPart.EVENING
    }

    /** Welke positie dit dagdeel t.o.v. nu heeft. */
    fun stateOf(part: DayPart, now: LocalTime): DayPartState = when {
        // Only whole hours are compared, and endHour itself already counts as past.
        now.hour < part.startHour -> DayPartState.UPCOMING
        now.hour >= part.endHour -> DayPartState.PAST
        else -> DayPartState.CURRENT
    }

    /**
     * Parse een tijdstempel als instant, met offset of zonder tijdzone
     * naar lokale tijd; `null` als geen van die vormen past.
     */
    fun eventTime(createdAt: String, zone: ZoneId): LocalDateTime? =
        runCatching { Instant.parse(createdAt).atZone(zone).toLocalDateTime() }
            .recoverCatching {
                // Offset forms such as +02:00 are converted to the same instant in zone. The
                // LocalDateTime fallback is taken as already local, without conversion.
                OffsetDateTime.parse(createdAt).atZoneSameInstant(zone).toLocalDateTime()
            }
            .recoverCatching { LocalDateTime.parse(createdAt) }
            .getOrNull()

    /**
     * Groepeer de journal-events van [today] op dagdeel, chronologisch.
     * Lege samenvattingen en regels buiten vandaag worden overgeslagen.
     */
    fun eventsByPart(
        events: List<JournalEvent>,
        today: LocalDate,
        zone: ZoneId
    ): Map<DayPart, List<DayEvent>> =
        events
            .asSequence()
            .filter { it.summary.isNotBlank() }
            // vraag_uitkomst-events horen niet in de tijdlijn.
            .filter { it.eventType != "vraag_uitkomst" }
            .mapNotNull { ev ->
                // Voorkeur voor `event_at`, terugval op `created_at`
                val ts = ev.eventAt ?: ev.createdAt
                // Timestamps that fit none of the forms drop the event, and only events on today's
                // date are kept.
                val dt = eventTime(ts, zone) ?: return@mapNotNull null
                if (dt.toLocalDate() != today) return@mapNotNull null
                DayEvent(dt.toLocalTime(), ev.eventType, ev.summary.trim())
            }
            .sortedBy { it.time }
            .groupBy { partOf(it.time) }

    /**
     * Bouwt de medicatie-lijst van vandaag: elk actief, niet verlopen
     * medicijn dat vandaag gepland is krijgt zijn sloten van vandaag,
     * gekoppeld aan de geregistreerde innames in [taken] (op medication_id).
     */
    fun dosesToday(
        meds: List<MedicationDto>,
        taken: List<MedicationTakenEntry>,
        now: LocalDateTime,
        zone: ZoneId
    ): List<DayDose> {
        val today = now.toLocalDate()
        return meds
            .asSequence()
            .filter { it.active }
            // Skip als endDate al voorbij is vandaag
            .filter { med -> med.endDate == null || Instant.ofEpochMilli(med.endDate).atZone(zone).toLocalDate() >= today }
            // Skip als vandaag geen dag is in de frequentie
            .filter { med -> scheduledOnDay(med.frequency, today) }
            .flatMap<MedicationDto, DayDose> { med ->
                val medStart = Instant.ofEpochMilli(med.startDate).atZone(zone).toLocalDateTime()
                // Vandaag's geregistreerde innames voor dit medicijn, op slot.
                // Gebruik `slotTime`/`slotDay` wanneer beide beschikbaar zijn.
                val takenForMed = taken
                    .asSequence()
                    .filter { it.medicationId == med.id }
                    .mapNotNull { entry ->
                        val actual = Instant.ofEpochMilli(entry.takenAt).atZone(zone)
                        val slotTime = entry.slotTime
                        val slotDay = entry.slotDay

                        val slotTimeParsed = if (slotTime != null && slotDay != null) {
                            runCatching { LocalTime.parse(slotTime) }.getOrNull()
                        } else null

                        // slotDay is used only when both fields are present and the slot time
                        // parses. An unparseable slotDay then gives null, and the entry is
                        // dropped. Otherwise the actual taken date decides.
                        val slotDayParsed = if (slotTimeParsed != null && slotDay != null) {
                            runCatching { LocalDate.parse(slotDay) }.getOrNull()
                        } else {
                            // Fallback: gebruik de werkelijke innamedatum
                            actual.toLocalDate()
                        }

                        // Entries for any other day are dropped, so an intake registered for
                        // yesterday never fills today's slot.
                        if (slotDayParsed == today) {
                            // Without a parsed slot time, the slot is derived from the actual
                            // taken time.
                            val slot = slotTimeParsed ?: MedicationSchedule.scheduledSlotFor(
                                med.timeOfDay,
                                actual.toLocalTime()
                            )
                            slot to actual.toLocalTime()
                        } else null
                    }
                    .sortedBy { it.second }
                    .groupBy({ it.first }, { it.second })

                MedicationSchedule.slotsToday(med.timeOfDay, today, medStart)
                    .asSequence()
                    .map { slot ->
                        // Twee innames op hetzelfde slot? De eerste vult het slot.
                        val takenAt = takenForMed[slot]?.firstOrNull()
                        DayDose(
                            medicationId = med.id,
                            name = med.name,
                            dosage = med.dosage,
                            slot = slot,
                            status = when {
                                takenAt != null -> DoseStatus.TAKEN
                                // Checked before OPEN, so a dose stays OPEN for
                                // MISSED_AFTER_MINUTES after its slot. Slot 08:00 (28800 s) turns
                                // MISSED at 09:00 (32400 s). Slots after 23:00 cannot reach the
                                // threshold before midnight.
                                now.toLocalTime().toSecondOfDay() >= slot.toSecondOfDay() + MISSED_AFTER_MINUTES * 60 -> DoseStatus.MISSED
                                slot <= now.toLocalTime() -> DoseStatus.OPEN
                                else -> DoseStatus.PLANNED
                            },
                            takenAt = takenAt
                        )
                    }
            }
            .sortedWith(compareBy({ it.slot }, { it.name }))
            .toList()
    }

    /** Neemt de serverstatus over voor doses met hetzelfde medicijn en slot. */
    fun withServerStatus(
        doses: List<DayDose>,
        server: List<MedicationDoseDto>,
        zone: ZoneId,
    ): List<DayDose> {
        if (server.isEmpty()) return doses
        return doses.map { local ->
            val row = server.firstOrNull {
                // Server slots are matched as zero-padded "HH:mm" text, so 08:05 becomes "08:05".
                // Seconds are ignored, and the first matching row wins.
                it.medicationId == local.medicationId &&
                    it.slotTime == "%02d:%02d".format(local.slot.hour, local.slot.minute)
            } ?: return@map local
            // Unknown status values leave the local dose unchanged. For "taken" without a server
            // takenAt, the locally registered time is kept.
            when (row.status) {
                "taken" -> local.copy(
                    status = DoseStatus.TAKEN,
                    takenAt = row.takenAt?.let {
                        Instant.ofEpochMilli(it).atZone(zone).toLocalTime()
                    } ?: local.takenAt
                )
                "missed" -> local.copy(status = DoseStatus.MISSED, takenAt = null)
                "open" -> local.copy(status = DoseStatus.OPEN, takenAt = null)
                "upcoming" -> local.copy(status = DoseStatus.PLANNED, takenAt = null)
                else -> local
            }
        }
    }

}
