package com.pritevo.app.agenda

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.memory.Commitment
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * De keuze van het nabijheidsmoment: welke toezegging in de begroeting
 * genoemd wordt, en of dat vandaag al gebeurd is.
 */
object GreetingFollowUps {

    private const val PREFS = "narea_greeting_followups"
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Kies uit [candidates] met een vast moment: het eerstvolgende na [now]
     * gaat voor; anders het laatste moment dat al voorbij is. Zonder vast
     * moment valt er niets te kiezen.
     */
    fun pick(candidates: List<Commitment>, now: Long): GreetingFollowUp? {
        val fixed = candidates.filter { it.dueAt != null }
        // The moment must be strictly after now, so a commitment due exactly at now counts as
        // passed. With now 1000 and dueAt 900, 1500 and 2000, this picks 1500 as AHEAD.
        val ahead = fixed.filter { it.dueAt!! > now }.minByOrNull { it.dueAt!! }
        if (ahead != null) return GreetingFollowUp(ahead, FollowUpKind.AHEAD)
        // With no future moment left, the most recent past one is taken. The result is null when
        // no candidate has a dueAt, which includes an empty list.
        val back = fixed.maxByOrNull { it.dueAt!! } ?: return null
        return GreetingFollowUp(back, FollowUpKind.BACK)
    }

    /** De zin waarmee het moment in de begroeting genoemd wordt. */
    fun sentence(followUp: GreetingFollowUp, zone: ZoneId = ZoneId.systemDefault()): String =
        when (followUp.kind) {
            FollowUpKind.AHEAD -> {
                // pick only builds AHEAD from commitments that have a dueAt; a follow-up built
                // elsewhere without one throws here.
                val time = Instant.ofEpochMilli(followUp.commitment.dueAt!!)
                    .atZone(zone).format(TIME)
                "Om $time staat ${followUp.commitment.description} in je agenda."
            }
            FollowUpKind.BACK -> "En — ${followUp.commitment.description}. Hoe ging dat?"
        }

    // Eén keer per toezegging per dag.
    fun wasMentionedToday(context: Context, commitmentId: String, today: LocalDate = LocalDate.now()): Boolean =
        prefs(context).getBoolean(key(commitmentId, today), false)

    fun markMentioned(context: Context, commitmentId: String, today: LocalDate = LocalDate.now()) {
        prefs(context).edit().putBoolean(key(commitmentId, today), true).apply()
    }

    /**
     * The date prefix makes marks last one day: a lookup on another day never matches this key.
     */
    private fun key(commitmentId: String, today: LocalDate) = "$today|$commitmentId"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
