package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaFormat
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.data.Profile
import com.pritevo.app.medication.syncAndScheduleMedications
import com.pritevo.app.memory.FamilyMemoryEdits
import com.pritevo.app.proactive.ActivitySuggestionScheduler
import com.pritevo.app.proactive.DayPlanner
import com.pritevo.app.proactive.ProactiveFollowUp
import com.pritevo.app.profile.syncHostProfile
import com.pritevo.app.voice.VoiceprintScoreLog
import com.pritevo.app.wellness.MorningWakeScheduler
import com.pritevo.app.wellness.MorningWellnessManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val ctx: Application = application
    private val repo = CommitmentBackedAgendaRepository(ctx)
    private val wellnessManager = MorningWellnessManager(application.applicationContext)

    private companion object

    // ═══════════════════════════════════════════════════════════════════════
    // 日程概览 + 用药提醒同步
    // ═══════════════════════════════════════════════════════════════════════

    /** 播报日程概览；读取失败时按空日程处理。 */
    private fun speakDayOverview() {
        viewModelScope.launch {
            val items = runCatching { repo.upcoming(1) }.getOrElse { emptyList() }
            val text = if (items.isEmpty()) {
                str(R.string.companion_day_overview_empty)
            } else {
                str(R.string.companion_day_overview, items.joinToString(", ") { "${it.title} (${AgendaFormat.whenText(it.whenEpochMillis)})" })
            }
            addAndSpeak(text)
        }
    }

    /** 同步用药提醒到闹钟 */
    fun syncMedications() {
        viewModelScope.launch {
            // A failed sync is ignored, and health data is reloaded either way.
            runCatching { syncAndScheduleMedications(ctx) }
            loadHealthData()
        }
    }

    /**
     * 调度晨响
     */
    fun scheduleMorningWake() {
        viewModelScope.launch {
            // Blank or whitespace-only names are passed on as an empty string.
            val elderName = Profile.name(ctx).takeIf { it.isNotBlank() } ?: ""
            val scheduler = MorningWakeScheduler(ctx)

            // 调度闹钟
            runCatching {
                scheduler.scheduleMorningWake(elderName)
            }

            // 后台执行晨响任务
            launch(Dispatchers.IO) {
                scheduler.runMorningWakeTask()
            }
        }
    }

    /**
     * 多宿主档案同步
     */
    fun syncHostProfileData() {
        viewModelScope.launch {
            runCatching { syncHostProfile(ctx) }
            // Pull family-phone memory edits.
            FamilyMemoryEdits.sync(ctx)
            // 上传本机累积的声纹分数
            runCatching { VoiceprintScoreLog.uploadHistoryOnce(ctx) }
            // scheduleMorningWake only starts its own coroutine, so this runCatching does not
            // catch failures thrown inside it.
            runCatching { scheduleMorningWake() }
            // 主动每日规划 + 活动建议调度
            runCatching { DayPlanner(ctx).planIfUnplanned(wellnessManager.hasSettledToday()) }
            runCatching { ActivitySuggestionScheduler(ctx).checkAndSchedule() }
            // 未完成行为承诺提醒：查询 commitments → 策略化提问
            launch(Dispatchers.IO) {
                runCatching { ProactiveFollowUp(ctx).remindPendingCommitments(wellnessManager.hasSettledToday()) }
            }
        }
    }
}
