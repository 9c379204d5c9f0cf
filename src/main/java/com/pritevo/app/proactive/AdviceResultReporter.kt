package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi

/**
 * Posts the speaker's spoken advice answer (accept / decline / no answer) to the server.
 * All failures are swallowed.
 */
object AdviceResultReporter {

    /** Reports the outcome of an advice turn. [accepted] null = ignored / no-answer. */
    suspend fun report(
        context: Context,
        adviceId: String,
        weekStart: String,
        accepted: Boolean?,
        notify: Boolean = false,
        question: String? = null,
    ) {
        // Without a household id nothing is sent.
        val householdId = HouseholdSession.householdId(context) ?: return
        // Network or server errors are dropped, so callers never see a failure.
        runCatching {
            NareaApi().apply {
                deviceToken = HouseholdSession.deviceToken(context)
            }.postSpokenAdviceResult(
                householdId = householdId,
                adviceId = adviceId,
                weekStart = weekStart,
                accepted = accepted,
                notify = notify,
                question = question,
            )
        }
    }

    /**
     * Reports no-answer for a proactive turn that timed out before any speech result.
     */
    suspend fun reportFromTimedOut(context: Context, trigger: TriggerCandidate) {
        // Only the first option is consulted for the feedback parameters.
        val option = trigger.interactionOptions.firstOrNull() ?: return
        // The advice id falls back to the trigger's reference id. weekStart has no fallback.
        val adviceId = option.parameters?.get("adviceId") ?: trigger.sourceReferenceId ?: return
        val weekStart = option.parameters?.get("weekStart") ?: return
        report(
            context = context,
            adviceId = adviceId,
            weekStart = weekStart,
            accepted = null,
        )
    }

    /**
     * Reports accept/decline for [option] when it carries the stamped feedback parameters.
     */
    suspend fun reportFromOption(context: Context, option: InteractionOption) {
        val adviceId = option.parameters?.get("adviceId") ?: return
        val weekStart = option.parameters?.get("weekStart") ?: return
        // Actions other than accept or decline are not reported.
        val accepted = when (option.action) {
            "advice.accept" -> true
            "advice.decline" -> false
            else -> return
        }
        // A decline is always reported without notify, even if the parameter says "true".
        val notify = accepted && option.parameters?.get(AdviceAccept.PARAM_NOTIFY) == "true"
        // The question is sent only alongside a notify request.
        report(
            context = context,
            adviceId = adviceId,
            weekStart = weekStart,
            accepted = accepted,
            notify = notify,
            question = if (notify) option.parameters?.get(AdviceAccept.PARAM_QUESTION) else null,
        )
    }
}
