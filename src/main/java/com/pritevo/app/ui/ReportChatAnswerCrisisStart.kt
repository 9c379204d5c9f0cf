package com.pritevo.app.ui

import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.TriggerCandidate

/**
 * Starts crisis mode for a chat answer to a follow-up. The crisis kind comes from the
 * follow-up's source reference.
 */
internal class ReportChatAnswerCrisisStart(
    private val model: CompanionViewModel,
    private val followUp: TriggerCandidate,
) {
    suspend operator fun invoke() {
        // Only the follow-up's source reference id decides the crisis kind, not the answer.
        model.beginCrisis(CrisisMode.kindOfFollowUpRef(followUp.sourceReferenceId))
    }
}
