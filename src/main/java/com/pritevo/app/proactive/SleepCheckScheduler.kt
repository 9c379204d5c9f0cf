/*
 * Schedules today's sleep check trigger. It runs only if the cached support preferences enable
 * bedtime support. It derives the check time from the cached bedtime and skips it once that time
 * has passed. Otherwise it reuses or stores a sleep-check candidate and hands it to
 * TriggerScheduler.
 */
package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readBoolean
import com.pritevo.app.profile.readString
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class SleepCheckScheduler(private val context: Context) {

    suspend fun scheduleToday() {
        val db = NareaDatabase.get(context)
        val cachedDao = db.cachedProfileSectionDao()

        // 기능 활성화 확인
        val prefs = cachedDao.get("support_preferences")
        if (prefs == null || !readBoolean(prefs.dataJson, "bedtime_support")) return

        // bedtime 조회 (cached profile의 daily_rhythm section)
        val bedtime = cachedDao.get("daily_rhythm")?.dataJson
            ?.let { readString(it, "bedtime") }

        // A missing or unparseable bedtime gives no check time, so nothing is scheduled; a parsed
        // bedtime of 23:00 yields 22:45.
        val sleepCheckTime = resolveSleepCheckTime(bedtime) ?: return
        val now = LocalDateTime.now()
        val today = LocalDate.now()
        val todayCheckDt = LocalDateTime.of(today, sleepCheckTime)

        val dao = db.triggerCandidateDao()
        val dayOfYear = today.dayOfYear

        // A check time exactly equal to now is skipped too.
        if (todayCheckDt <= now) return   // 이미 지난 시간은 예약하지 않음

        val sleepSelf = cachedDao.get("sleep")?.dataJson
        val ctx = SleepCheckTriggerSource.buildContext(sleepSelf)

        // The same epoch value keys both the lookup and the new candidate.
        val triggerAt = todayCheckDt
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

        // Reusing a stored match means repeated calls on one day insert nothing new, and the
        // existing candidate keeps its earlier contextJson.
        val existing = dao.findBySource(TriggerSourceType.SLEEP_CHECK, "sleep_check", triggerAt)
        val candidate = existing ?: run {
            val c = SleepCheckTriggerSource.candidateFor(triggerAt, dayOfYear)
                .copy(contextJson = ctx)
            dao.upsert(c)
            c
        }
        // Scheduling runs for both reused and new candidates.
        TriggerScheduler(context).schedule(candidate)
    }
}
