package com.pritevo.app.wellness

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Composer for the extra facts mentioned in the wake-up greeting: today's birthdays
 * ("jarig") and today's medical appointments ("afspraak") taken from the agenda and
 * the device calendar.
 */
object MorningDayFacts {

    /** A medical appointment today, reduced to clock time + a general description. */
    data class MedicalAppointment(val hour: Int, val minute: Int, val description: String)

    /** An agenda/calendar entry reduced to its identifying fields. */
    data class DatedTitle(val title: String, val whenEpochMillis: Long)

    /**
     * Build the optional extra line for [context] on [today], or null when there is
     * nothing noteworthy. A failure to read the agenda/calendar is swallowed.
     */
    suspend fun lineFor(context: Context, today: LocalDate = LocalDate.now()): String? {
        val birthdays = runCatching { birthdayNames(context, today) }.getOrDefault(emptyList())
        val medical = runCatching { medicalAppointments(context, today) }.getOrDefault(emptyList())
        return compose(birthdayNames = birthdays, medical = medical)
    }

    /**
     * Compose the single-line extra from already-resolved facts, or null when there are
     * neither [birthdayNames] nor [medical] appointments. Only the first [medical]
     * appointment is mentioned.
     */
    fun compose(birthdayNames: List<String>, medical: List<MedicalAppointment>): String? {
        val parts = mutableListOf<String>()
        when (birthdayNames.size) {
            0 -> Unit
            1 -> parts += "vandaag is ${birthdayNames[0]} jarig"
            else -> parts += "vandaag zijn ${birthdayNames.joinToString(" en ")} jarig"
        }
        // Only the first appointment is used; from lineFor this is the earliest, since
        // medicalAppointments sorts by time. A time of 9:05 is shown as "09:05".
        medical.firstOrNull()?.let { appt ->
            val time = "%02d:%02d".format(appt.hour, appt.minute)
            parts += "je hebt om $time ${appt.description}"
        }
        // With no birthdays and no appointments there is nothing to say, so no line is produced.
        if (parts.isEmpty()) return null
        // E.g. two names plus an appointment gives "Trouwens, vandaag zijn X en Y jarig en je hebt
        // om 09:05 een afspraak bij de huisarts."
        return "Trouwens, ${parts.joinToString(" en ")}."
    }

    /**
     * The distinct names celebrating a birthday on [today] within [events]. Extracting
     * the name from a title is [com.pritevo.app.proactive.AppointmentTriggerSource.birthdayNameFrom]'s
     * job; entries on other dates are skipped.
     */
    fun birthdayNamesOn(events: List<DatedTitle>, today: LocalDate, zone: ZoneId): List<String> =
        events
            .filter { Instant.ofEpochMilli(it.whenEpochMillis).atZone(zone).toLocalDate() == today }
            .mapNotNull { com.pritevo.app.proactive.AppointmentTriggerSource.birthdayNameFrom(it.title) }
            .distinct()

    // --- Android adapter: agenda commitments + device calendar, today only ---

    private suspend fun birthdayNames(context: Context, today: LocalDate): List<String> {
        // Each source is read in its own runCatching so a failing calendar still lets agenda
        // entries through, and vice versa.
        val fromCalendar = runCatching {
            com.pritevo.app.agenda.CalendarSync.upcomingEvents(context, withinDays = 1)
                .map { DatedTitle(it.title, it.whenEpochMillis) }
        }.getOrDefault(emptyList())
        val fromAgenda = runCatching {
            agenda(context).upcoming(withinDays = 1)
                .map { DatedTitle(it.title, it.whenEpochMillis) }
        }.getOrDefault(emptyList())
        // Calendar and agenda can hold the same birthday; the distinct step keeps each name once,
        // in calendar-first order.
        return birthdayNamesOn(fromCalendar + fromAgenda, today, ZoneId.systemDefault())
    }

    /**
     * Today's medical appointments (huisarts / ziekenhuis / tandarts / fysio...), taken
     * from the device calendar + the agenda, each reduced to clock time + a general
     * description.
     */
    private suspend fun medicalAppointments(context: Context, today: LocalDate): List<MedicalAppointment> {
        // Both sources use the same zone, so the today check and the reported clock time agree.
        val zone = ZoneId.systemDefault()
        val fromCalendar = runCatching {
            com.pritevo.app.agenda.CalendarSync.upcomingEvents(context, withinDays = 1)
                .filter { com.pritevo.app.reminder.TravelLeadTime.isMedical(it.title) }
                .mapNotNull { toAppointment(it.title, it.whenEpochMillis, today, zone) }
        }.getOrDefault(emptyList())
        val fromAgenda = runCatching {
            agenda(context).upcoming(withinDays = 1)
                .filter { com.pritevo.app.reminder.TravelLeadTime.isMedical(it.title) }
                .mapNotNull { toAppointment(it.title, it.whenEpochMillis, today, zone) }
        }.getOrDefault(emptyList())
        // One appointment per clock time, sorted by time.
        return (fromCalendar + fromAgenda).distinctBy { it.hour to it.minute }
            .sortedWith(compareBy({ it.hour }, { it.minute }))
    }

    private fun toAppointment(title: String, atMillis: Long, today: LocalDate, zone: ZoneId): MedicalAppointment? {
        val zoned = Instant.ofEpochMilli(atMillis).atZone(zone)
        // The one-day window is not trusted to match the calendar date; only entries whose local
        // date in zone equals today are kept.
        if (zoned.toLocalDate() != today) return null // keep only TODAY's
        return MedicalAppointment(zoned.hour, zoned.minute, describe(title))
    }

    /**
     * Map the appointment title to a general description; titles of an unknown kind
     * are kept (trimmed) in the description.
     */
    private fun describe(title: String): String {
        // Locale.ROOT keeps the keyword matching independent of the device language.
        val lower = title.lowercase(java.util.Locale.ROOT)
        return when {
            // Order matters: a title naming several kinds gets the first match, so "huisarts, dan
            // ziekenhuis" becomes the hospital description.
            lower.contains("ziekenhuis") -> "een afspraak in het ziekenhuis"
            lower.contains("huisarts") -> "een afspraak bij de huisarts"
            lower.contains("tandarts") -> "een afspraak bij de tandarts"
            lower.contains("fysio") -> "een afspraak bij de fysiotherapeut"
            else -> "een afspraak: ${title.trim()}"
        }
    }

    private fun agenda(context: Context): com.pritevo.app.agenda.CommitmentBackedAgendaRepository =
        com.pritevo.app.agenda.CommitmentBackedAgendaRepository(
            com.pritevo.app.agenda.NareaDatabase.get(context).commitmentDao(),
            com.pritevo.app.reminder.ReminderScheduler(context),
            context,
        )
}
