package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.CrisisFollowUps
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.MealReported
import com.pritevo.app.proactive.TriggerSourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    private val api: NareaApi = NareaRemote.api
    private val memoryApi: NareaApi = NareaRemote.memoryApi
    private val ctx: Application = app

    /**
     * Read from the IO coroutine below, so writes from other threads must be visible.
     */
    @Volatile private var crisis: CrisisSession? = null

    /**
     * Handles a chat answer to one or more proactive checks: notes meal answers, closes or
     * restarts crisis follow-ups when no crisis is active, and posts each answered check
     * as a check result for the household.
     */
    fun reportChatAnswer(text: String, answeredCheckIds: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = NareaDatabase.get(ctx).triggerCandidateDao()
            // Ids whose lookup throws or finds nothing are dropped silently, so the rest of the
            // answer still gets processed.
            val candidates = answeredCheckIds.mapNotNull { id ->
                runCatching { dao.get(id) }.getOrNull()
            }
            val mealCandidate = candidates.firstOrNull {
                it.sourceType == TriggerSourceType.MEAL_CHECK ||
                    it.sourceType == TriggerSourceType.MEAL_PREP
            }
            // This runs for every answer, with a null type and reference when none of the checks
            // is a meal check.
            MealReported.noteAnswer(
                ctx, text, mealCandidate?.sourceType, mealCandidate?.sourceReferenceId,
            )
            val crisisCandidate = candidates.firstOrNull {
                CrisisMode.isFollowUp(it.sourceType, it.sourceReferenceId)
            }
            if (crisisCandidate != null) {
                when {
                    // An answer matching both the recovery and the restart phrasing only expires
                    // the follow-ups, since recovery is tested first. Neither branch runs while a
                    // crisis session is active.
                    crisis == null && CrisisMode.answersRecovery(text) ->
                        runCatching { CrisisFollowUps.expireRemaining(ctx, crisisCandidate) }
                    // Restarting the crisis touches UI state, so it runs on the main thread.
                    crisis == null && CrisisMode.answerRestartsCrisis(text) ->
                        withContext(Dispatchers.Main) {
                            restartCrisisFromAnswer(this@CompanionViewModel, crisisCandidate)
                        }
                }
            }

            // Without a household id nothing is posted, but the meal and crisis handling above has
            // already run.
            val household = HouseholdSession.householdId(ctx) ?: return@launch
            for (candidate in candidates) {
                // Each post is isolated so one failure doesn't skip the remaining checks. Only
                // successes are logged.
                runCatching {
                    memoryApi.postProactiveCheckResult(
                        householdId = household,
                        triggerId = candidate.id,
                        checkType = candidate.sourceType.name,
                        subject = candidate.sourceReferenceId,
                        question = candidate.spokenMessage,
                        transcript = text,
                        companionReply = null,
                        timestamp = System.currentTimeMillis(),
                    )
                    Log.i(TAG, "chatantwoord gemeld als checkresultaat: ${candidate.sourceType}")
                }
            }
        }
    }

    private companion object {
        private const val TAG = "CompanionVM"
        private const val STT_TAG = "STT"
    }
}
