package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.voicemessage.VoiceMessageCache

object ProactiveVoiceAnswerFlow {

    /** Replaces the default wait for a spoken cancel of a family alert; null uses the default. */
    private var alertCancel: (suspend () -> Boolean)? = null

    /** The crisis in progress, or null when there is none. */
    @Volatile
    private var crisis: CrisisSession? = null

    /** Statuses reported while the flow listens and while it works out a reply. */
    private val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING

    /**
     * Holds the conversation while a crisis is in progress: listens, lets the session pick the
     * next step and acts on it until the crisis closes or an alert ends it. The crisis is
     * finished on every way out.
     */
    private suspend fun crisisLoop(
        context: Context,
        db: NareaDatabase,
        lastTriggerId: String,
        say: suspend (String) -> Unit,
        onStatusChanged: (VoiceFlowStatus) -> Unit
    ): FollowUpEnd {
        // With no crisis in progress, nothing is finished and the loop ends at once.
        val session = crisis ?: return FollowUpEnd.SILENT
        // A missing candidate or a failed lookup leaves the last question empty.
        val lastQuestion = runCatching { db.triggerCandidateDao().get(lastTriggerId)?.spokenMessage }
            .getOrNull().orEmpty()
        // Ends as INTERRUPTED unless a step sets how the crisis ended.
        var end: CrisisEnd = CrisisEnd.INTERRUPTED
        // The finally block runs on any exit, including exceptions and coroutine cancellation. In
        // those cases the crisis is finished as INTERRUPTED.
        try {
            while (true) {
            onStatusChanged(STATUS_LISTENING)
            val heard = listenOnce(context, timeoutAsleepMaxMs = 20_000L)
            onStatusChanged(STATUS_THINKING)
            // A blank transcript counts as silence, just like no transcript at all.
            val reply = heard.transcriptOrNull()?.takeIf { it.isNotBlank() }
            val now = System.currentTimeMillis()
            val step = if (reply == null) {
                session.onSilence(now)
            } else {
                // Saved voice messages go along with the turn; a failed read leaves them empty.
                val index = runCatching { VoiceMessageCache.index(context) }.getOrNull().orEmpty()
                session.onHostTurn(reply, now, index)
            }
            when (step) {
                // The session chose to wait, so nothing is said and it listens again.
                CrisisStep.Listen -> continue
                is CrisisStep.Say -> {
                    session.noteSpokenLine(step.text)
                    say(CrisisMode.inHostLanguage(step.text))
                    continue
                }
                CrisisStep.AlertFamily -> {
                    // A cancelled or failed alert lets the crisis conversation go on; the
                    // other outcomes end it.
                    when (
                        FamilyAlert.send(
                            context,
                            CrisisMode.familyAlertReason(session.kind),
                            say,
                            alertCancel = alertCancel ?: { listenForAlertCancel(context) }
                        )
                    ) {
                        FamilyAlert.Outcome.SENT -> {
                            end = CrisisEnd.FAMILY
                            break
                        }
                        FamilyAlert.Outcome.CANCELLED, FamilyAlert.Outcome.FAILED -> {
                            // The time is read again here because the alert, with its spoken
                            // cancel window, may have taken a while since the turn began.
                            session.resumeAfterCancelledAlert(System.currentTimeMillis())
                            continue
                        }
                        FamilyAlert.Outcome.NOT_PAIRED -> {
                            end = CrisisEnd.SILENCE
                            break
                        }
                    }
                }
                CrisisStep.AskModel -> {
                    // When nothing was heard, the model is asked with an empty input.
                    MealReported.noteAnswer(context, reply ?: "")
                    val turn = askCompanionReply(
                        context = context,
                        input = reply ?: "",
                        question = lastQuestion,
                        say = say,
                        confirmedFood = false,
                        urgentRepeat = heard.urgentTextOrNull() != null
                    )
                    say(turn.text)
                    session.noteStepSpoken(turn.crisisStep)
                    continue
                }
                is CrisisStep.Close -> {
                    end = step.how
                    // The reported end decides whether the closing line carries an announcement.
                    val announce = CrisisSignal.reportEnded(context, session, step.how)
                    say(CrisisMode.closingWithAnnouncement(step.line, announce))
                }
            }
            // Only a Close step gets here, since every other branch either continues or breaks on
            // its own. This ends the loop after the closing line.
            break
            }
        } finally {
            finishCrisis(context, session, end)
        }
        return FollowUpEnd.CRISIS_DONE
    }

}
