package com.pritevo.app.presence

import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.reminder.TravelLeadTime

/** Classifies an absence from home by the appointments that fell inside it. */
object HomecomingClassifier {

    /** Outings shorter than this never warrant a check. */
    const val MIN_OUTING_MILLIS = 60 * 60 * 1000L

    /** Classifies an absence by what the user had on the calendar during it. */
    fun classify(
        awayFrom: Long,
        homeAt: Long,
        appointments: List<Commitment>,
    ): OutingKind = when {
        // Length is checked before anything else, so a 59-minute outing is TOO_SHORT even with a
        // medical appointment inside it.
        homeAt - awayFrom < MIN_OUTING_MILLIS -> OutingKind.TOO_SHORT
        // One medical appointment anywhere in the range makes the whole outing MEDICAL, even
        // beside social ones. No appointments at all gives SOCIAL.
        during(awayFrom, homeAt, appointments)
            .any { TravelLeadTime.isMedical(it.description) } -> OutingKind.MEDICAL
        else -> OutingKind.SOCIAL
    }

    /**
     * What a social outing was "for", from the earliest non-medical
     * appointment inside it, or null when there is none with a description.
     */
    fun destinationFor(
        awayFrom: Long,
        homeAt: Long,
        appointments: List<Commitment>,
    ): String? {
        // Short and medical outings never get a destination.
        if (classify(awayFrom, homeAt, appointments) != OutingKind.SOCIAL) return null
        val event = during(awayFrom, homeAt, appointments)
            .firstOrNull { !TravelLeadTime.isMedical(it.description) } ?: return null
        // A blank earliest description gives null; later appointments are not tried.
        return event.description?.trim()?.takeIf(String::isNotBlank)
    }

    /**
     * Both ends are inclusive. Sorting by due time lets the first match be the earliest.
     */
    private fun during(
        awayFrom: Long,
        homeAt: Long,
        appointments: List<Commitment>,
    ): List<Commitment> = appointments
        .filter { it.kind == CommitmentKind.APPOINTMENT && it.dueAt != null &&
            it.dueAt in awayFrom..homeAt }
        .sortedBy { it.dueAt }
}
