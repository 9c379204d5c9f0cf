package com.pritevo.app.wellness

import android.content.Context
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.MorningCheckLedger
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.TriggerSourceType
import java.time.LocalDate

/**
 * Records the morning wellness answer (sleep quality and feeling) given
 * by voice, at most once per local day.
 */
object MorningWellnessReport {

    private const val PREFS = "morning_wellness_report"
    private const val KEY_DATE = "reported_date"
    private const val KEY_CLOSING_DATE = "closing_spoken_date"

    /**
     * Whether the closing should be spoken. Once per local day, and only
     * when the reply carried a sleep answer.
     */
    fun claimClosing(context: Context, reply: CompanionReply): Boolean {
        // A missing or blank answer claims nothing, so a later reply with an answer on the same
        // day can still claim the closing.
        if (reply.sleepQuality.isNullOrBlank()) return false
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The day boundary follows the device's default time zone.
        val today = LocalDate.now().toString()
        if (prefs.getString(KEY_CLOSING_DATE, null) == today) return false
        // The date is stored before returning true, so only the first claim each day succeeds.
        prefs.edit().putString(KEY_CLOSING_DATE, today).apply()
        return true
    }

    /** Returns true when a report was sent, false when today was already
     *  reported, no household is set, or the reply carried no sleep answer. */
    suspend fun record(context: Context, reply: CompanionReply): Boolean {
        val sleep = reply.sleepQuality
        if (sleep.isNullOrBlank()) return false

        val appContext = context.applicationContext

        // Acknowledge the open morning checks; failures are ignored.
        runCatching { MorningCheckLedger.onAnsweredAllOpen(appContext) }

        // Clear any still-armed morning wellness rung.
        ProactiveVoiceLadder.allArmed(appContext)
            .filter { it.sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN }
            .forEach { ProactiveVoiceLadder.clear(appContext, it.triggerId) }

        // Acknowledge again after the clear.
        runCatching { MorningCheckLedger.onAnsweredAllOpen(appContext) }

        // The ledger and ladder clears run before this check, so they happen even when no report
        // is sent.
        val householdId = HouseholdSession.householdId(appContext) ?: return false

        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = LocalDate.now().toString()
        // The same-day check comes after the clears, so repeat answers on the same day still clear
        // armed rungs.
        if (prefs.getString(KEY_DATE, null) == today) return false

        // The date is stored before sending. If sendWellness throws, today still counts as
        // reported, and later calls return false.
        prefs.edit().putString(KEY_DATE, today).apply()

        val api = NareaApi().apply {
            deviceToken = HouseholdSession.deviceToken(appContext)
        }
        api.sendWellness(
            householdId = householdId,
            sleepQuality = sleep,
            wellbeing = Feeling.forSending(reply.wellbeingConcernType),
            notes = null,
        )
        return true
    }
}
