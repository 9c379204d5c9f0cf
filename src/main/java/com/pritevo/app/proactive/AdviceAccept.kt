package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.AgendaFormat
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.reminder.ReminderScheduler
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the `advice.accept` tap: carer notification confirmation or scheduling a reminder.
 */
object AdviceAccept {

    /** Option field name carrying the advice reminder text. */
    const val PARAM_REMINDER = "reminderText"
    /** Option field name carrying the notify decision. */
    const val PARAM_NOTIFY = "notify"
    /** Option field name carrying an optional question for the notification. */
    const val PARAM_QUESTION = "question"
    /** Option field name carrying the formal flag. */
    const val PARAM_FORMAL = "formal"

    /** Hour of the day a reminder is scheduled for. */
    const val REMINDER_HOUR: Int = 10

    /**
     * Confirmation for an accepted reminder, naming the day it was scheduled for.
     */
    fun confirmation(
        at: Long,
        formal: Boolean,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        lang: String = HostLanguage.current,
    ): String {
        // The day word is relative to now, so the spoken day matches what the listener hears as
        // today or tomorrow.
        val day = AgendaFormat.dayWord(at, zone, now, lang)
        return if (!HostLanguage.isDutch(lang)) {
            "Alright, I've put it in your calendar for $day at ten o'clock."
        } else {
            // Dutch switches between the formal "uw" and the informal "je" pronoun.
            val you = if (formal) "uw" else "je"
            "Goed, ik heb het voor $day om tien uur in $you agenda gezet."
        }
    }

    /**
     * Confirmation for an accepted carer notification.
     */
    fun notifyConfirmation(
        formal: Boolean,
        lang: String = HostLanguage.current,
    ): String = if (!HostLanguage.isDutch(lang)) {
        "Alright, I'll let your family or caregiver know you'd like help with that."
    } else if (formal) {
        "Goed, ik laat uw familie of mantelzorger weten dat u daar hulp bij wilt."
    } else {
        "Goed, ik laat je familie of mantelzorger weten dat je daar hulp bij wilt."
    }

    /**
     * The reminder moment: [REMINDER_HOUR] o'clock on the next weekday after [now].
     * Saturdays and Sundays are skipped.
     */
    fun reminderAt(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Counting starts at tomorrow, so a reminder never lands today, even before ten. For
        // example, Thursday gives Friday, while Friday or Saturday gives Monday.
        var day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
        while (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY) {
            day = day.plusDays(1)
        }
        return day.atTime(REMINDER_HOUR, 0).atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * Executes the accept action on-device and returns the spoken confirmation,
     * or null when the option is not an accept or carries no reminder text.
     */
    suspend fun onAccepted(
        context: Context,
        option: InteractionOption,
        now: Long = System.currentTimeMillis(),
    ): String? {
        // Only an accept is handled here. Any other action returns null.
        if (option.action != "advice.accept") return null
        // Formal only when the value is exactly "true". Missing parameters mean informal.
        val formal = option.parameters?.get(PARAM_FORMAL) == "true"
        // A notify accept never schedules a reminder, even if reminder text is present.
        if (option.parameters?.get(PARAM_NOTIFY) == "true") {
            return notifyConfirmation(formal)
        }
        // Whitespace-only text counts as empty and yields null.
        val text = option.parameters?.get(PARAM_REMINDER)?.trim().orEmpty()
        if (text.isEmpty()) return null
        val at = reminderAt(now)
        // Schedule the reminder; on failure say so rather than confirming.
        val scheduled = withContext(Dispatchers.IO) {
            // Any exception from building or running the scheduler becomes a failure result.
            runCatching {
                // The id derives only from the scheduled moment, so accepts landing on the same
                // day share an id.
                ReminderScheduler(context.applicationContext).schedule(
                    AgendaItem(
                        id = "reminder_$at",
                        title = "Herinnering: $text",
                        whenEpochMillis = at,
                    ),
                    forceAlarm = false,
                    hostStatedTime = true,
                )
            }.isSuccess
        }
        if (!scheduled) {
            return HostLanguage.pick(
                "Het is me niet gelukt die herinnering vast te zetten.",
                "I wasn't able to set that reminder.",
            )
        }
        // Uses the same moment that was scheduled, so the spoken day matches the stored one.
        return confirmation(at, formal, now)
    }
}
