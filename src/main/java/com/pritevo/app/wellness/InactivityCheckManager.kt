package com.pritevo.app.wellness

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central coordinator for inactivity monitor check triggers.
 *
 * Exposes a pending-check StateFlow; the alarm scheduled here fires InactivityReceiver.
 * If an alert was already sent today, no re-trigger happens until the next day.
 */
object InactivityCheckManager {

    private const val PREFS_NAME = "inactivity_check"
    private const val KEY_ALERT_SENT_DATE = "alert_sent_date"

    /**
     * The pending flag lives only in memory and starts false in a new process, while the sent date
     * persists in preferences.
     */
    private val _checkPending = MutableStateFlow(false)
    val checkPending: StateFlow<Boolean> = _checkPending.asStateFlow()

    fun triggerCheck(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        // Compares ISO date strings in the default zone; a date from an earlier day, or none
        // stored, lets the check through.
        if (prefs.getString(KEY_ALERT_SENT_DATE, null) == today) return
        _checkPending.value = true
    }

    fun clearCheck() {
        _checkPending.value = false
    }

    fun markAlertSentToday(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_ALERT_SENT_DATE, LocalDate.now().toString()).apply()
        // Also clears the pending flag, so a check raised earlier today is dropped once the alert
        // is sent.
        _checkPending.value = false
    }

    /**
     * Schedules an inactivity check alarm at the trigger time from the host's habit baseline.
     *
     * - If that time has already passed today, schedules for tomorrow instead
     * - Uses setExactAndAllowWhileIdle so the alarm also fires in Doze
     */
    suspend fun schedule(context: Context) {
        val profile = DailyHabitAnalyzer.computeBaseline(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, InactivityReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so scheduling again
        // replaces the earlier alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // When now equals the trigger time, the alarm goes to tomorrow. For example, with a
        // trigger of 09:30 and a time of 10:00, it fires tomorrow at 09:30.
        val now = LocalTime.now()
        val triggerTime = LocalTime.of(profile.checkTriggerHour, profile.checkTriggerMinute)

        // If trigger time has already passed today, schedule for tomorrow
        val targetDate = if (now.isBefore(triggerTime)) LocalDate.now() else LocalDate.now().plusDays(1)
        // The local date and time resolve in the system zone to epoch millis, which RTC_WAKEUP
        // reads as wall-clock time.
        val triggerMs = targetDate
            .atTime(triggerTime)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

        am.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerMs,
            pi,
        )
    }
}
