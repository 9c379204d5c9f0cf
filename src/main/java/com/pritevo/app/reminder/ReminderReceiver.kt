/*
 * Turns a reminder broadcast into a posted notification plus spoken text, reading everything it
 * needs from the intent extras named in the companion. An alarm broadcast is handled as an alarm:
 * its time is formatted in the system zone and greeted by the hour, and the spoken text plays on
 * the alarm stream. Any other broadcast becomes an appointment reminder, spoken with the default
 * settings. The body builders only format strings, and their lang parameter defaults to the
 * current host language.
 */
package com.pritevo.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.voice.VoiceReminderService

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE)
            ?: HostLanguage.pick("Herinnering", "Reminder")
        val whenText = intent.getStringExtra(EXTRA_WHEN).orEmpty()
        val leadMinutes = intent.getIntExtra(EXTRA_LEAD_MINUTES, 0)
        val isAlarm = intent.getBooleanExtra(EXTRA_IS_ALARM, false)
        // Without an id extra the title hash is used, so two such reminders with the same title
        // replace each other's notification.
        val notificationId = intent.getIntExtra(EXTRA_ID, title.hashCode())

        if (isAlarm) {
            // A missing alarm time falls back to the current moment, so the text still gives a
            // time.
            val alarmAt = intent.getLongExtra(EXTRA_ALARM_AT, System.currentTimeMillis())
            val zoned = Instant.ofEpochMilli(alarmAt).atZone(ZoneId.systemDefault())
            // A title that just says "alarm" adds nothing to the spoken text.
            val reason = title.takeIf { it.isNotBlank() && it.lowercase(Locale.ROOT) != "alarm" }.orEmpty()
            // The pattern is 24-hour, so 7:05 in the evening reads as "19:05" in both languages.
            val timeStr = DateTimeFormatter.ofPattern("HH:mm", if (HostLanguage.isDutch()) Locale("nl") else Locale.ENGLISH).format(zoned)
            val body = alarmBody(zoned.hour, timeStr, reason)
            // The heading is "Alarm" whichever language is active.
            Notifications.show(context, notificationId, "Alarm", body)
            // An alarm rings its tone first and speaks on the alarm stream. Appointment speech
            // below uses the defaults.
            VoiceReminderService.speak(context, "Alarm. $body", isAlarm = true, alarmAudio = true)
            return
        }

        val body = appointmentBody(title, whenText, leadMinutes)
        val heading = HostLanguage.pick("Herinnering", "Reminder")
        Notifications.show(context, notificationId, heading, body)
        VoiceReminderService.speak(context, "$heading. $body")
    }

    companion object {
        const val ACTION = "com.pritevo.app.action.REMINDER"
        const val EXTRA_TITLE = "title"
        const val EXTRA_WHEN = "when"
        const val EXTRA_LEAD_MINUTES = "leadMinutes"
        const val EXTRA_ID = "id"
        const val EXTRA_ALARM_AT = "alarmAt"
        const val EXTRA_IS_ALARM = "isAlarm"

        /**
         * Text for an appointment reminder, mentioning the lead time and the
         * moment when they are known.
         */
        fun appointmentBody(
            title: String,
            whenText: String,
            leadMinutes: Int,
            lang: String = HostLanguage.current,
        ): String {
            val dutch = HostLanguage.isDutch(lang)
            return if (dutch) {
                when {
                    // With lead 15, whenText "at 14:00" and title "Dentist", the English branch
                    // gives: In 15 minutes you have an appointment: "Dentist", at 14:00. A lead of
                    // zero or less falls through to the next branch, and a blank whenText ignores
                    // the lead entirely.
                    leadMinutes > 0 && whenText.isNotBlank() -> "Over $leadMinutes minuten heb je een afspraak: \"$title\", $whenText."
                    whenText.isNotBlank() -> "Je afspraak \"$title\" is $whenText."
                    else -> "Je hebt een afspraak: $title."
                }
            } else {
                when {
                    leadMinutes > 0 && whenText.isNotBlank() -> "In $leadMinutes minutes you have an appointment: \"$title\", $whenText."
                    whenText.isNotBlank() -> "Your appointment \"$title\" is $whenText."
                    else -> "You have an appointment: $title."
                }
            }
        }

        /**
         * Text for an alarm going off: a greeting by time of day and the
         * time, followed by the reason when there is one.
         */
        fun alarmBody(
            hour: Int,
            timeStr: String,
            reason: String,
            lang: String = HostLanguage.current,
        ): String {
            val dutch = HostLanguage.isDutch(lang)
            // Hours 0 to 11 give morning, 12 to 17 afternoon, and 18 to 23 evening, so hour 12 is
            // already afternoon.
            val greeting = when {
                hour < 12 -> if (dutch) "Goedemorgen!" else "Good morning!"
                hour < 18 -> if (dutch) "Goedemiddag!" else "Good afternoon!"
                else -> if (dutch) "Goedenavond!" else "Good evening!"
            }
            val itIs = if (dutch) "Het is" else "It's"
            // For hour 7, "07:30" and reason "Take pills", the English result is: Good morning!
            // It's 07:30. Take pills.
            return if (reason.isNotBlank()) "$greeting $itIs $timeStr. $reason." else "$greeting $itIs $timeStr."
        }
    }
}
