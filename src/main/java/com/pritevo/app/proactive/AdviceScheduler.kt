package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Fetches the household's spoken advice and submits it as a trigger candidate for today's slot.
 *
 * Gating and delivery are left to [TriggerScheduler]; this class only stores and schedules the
 * candidate.
 */
class AdviceScheduler(private val context: Context) {

    /**
     * Schedule the household's advice for its slot today. Does nothing when there is no household
     * session, the slot has already passed today, or no advice is available. The slot is derived
     * from [wakeMinute] by [adviceSlotFor].
     */
    suspend fun scheduleToday(wakeMinute: Int?) {
        // Without a household session nothing is fetched or stored, so no network call is made.
        val householdId = HouseholdSession.householdId(context) ?: return
        val slot = adviceSlotFor(wakeMinute)
        val slotAt = LocalDateTime.of(LocalDate.now(), slot)

        // A slot that is already behind us today is skipped.
        if (!slotAt.isAfter(LocalDateTime.now())) return

        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }
        val advice = api.getSpokenAdvice(householdId) ?: return
        // The slot is converted in the device's current default zone, so the stored epoch millis
        // follow that zone.
        val epochMillis = slotAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val candidate = AdviceTriggerSource.candidateFor(advice, epochMillis)
        // The id comes from advice id and week start, so scheduling the same advice again that
        // week reuses one id.
        NareaDatabase.get(context).triggerCandidateDao().upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
    }
}
