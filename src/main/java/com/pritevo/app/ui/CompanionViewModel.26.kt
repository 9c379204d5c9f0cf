package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.CheckTopic
import com.pritevo.app.proactive.ConfirmationTrust
import com.pritevo.app.proactive.DayStartPreferences
import com.pritevo.app.proactive.InteractionState
import com.pritevo.app.proactive.OptionResolution
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.ProactiveInteractionDao
import com.pritevo.app.proactive.ProactiveResponseMatcher
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerCandidateDao
import com.pritevo.app.proactive.TriggerSourceType
import java.time.LocalDate
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Application = application
    private val messages = mutableStateListOf<ChatMessage>()

    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null
    @Volatile
    private var lastSpeakerVerified: Boolean? = null

    // Proactive sleep question strings, checked against the chat transcript.
    private val sleepQuestionIds: List<Int>

    private fun sleepQuestionAlreadyInChat(): Boolean {
        val asked = sleepQuestionIds.map { str(it) }.toSet()
        // Only assistant messages whose text exactly equals one of the resolved question strings
        // count.
        return messages.any { !it.fromUser && it.text in asked }
    }

    // True when a sleep/rest proactive topic was answered (not snoozed) within
    // the last three hours; any failure counts as not answered.
    private suspend fun sleepTopicAnsweredRecently(
        interactionDao: ProactiveInteractionDao,
        triggerDao: TriggerCandidateDao,
        now: Long
    ): Boolean = runCatching {
        // The window is 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours before now.
        val recentClosed = interactionDao.closedSince(now - 3 * 60 * 60 * 1000L)
        recentClosed.any { interaction ->
            if (interaction.state != InteractionState.RESOLVED || interaction.respondedAt == null ||
                interaction.resolvedAction?.contains("snooze", ignoreCase = true) == true) return@any false
            // Interactions whose trigger row is gone are not counted as sleep answers.
            val candidate = triggerDao.get(interaction.triggerId) ?: return@any false
            CheckTopic.topicOf(candidate.sourceType, candidate.spokenMessage) == CheckTopic.Topic.SLEEP_REST
        }
    }.getOrDefault(false)

    fun respondToProactiveInteraction(interactionId: String, optionId: String) {
        viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            val triggerDao = db.triggerCandidateDao()
            val dao = db.proactiveInteractionDao()
            // Look up the trigger and the chosen option before resolving.
            val interaction = dao.get(interactionId)
            // A missing interaction leaves trigger and choice null, so resolution still runs but
            // no day-start preference is recorded.
            val trigger = interaction?.let { triggerDao.get(it.triggerId) }
            val choice = trigger?.interactionOptions?.firstOrNull { it.id == optionId }
            OptionResolution.resolve(
                ctx, db.proactiveInteractionDao(), triggerDao,
                interactionId, optionId, System.currentTimeMillis()
            )
            // Morning opening: record whether the user accepted or declined today.
            if (trigger?.sourceType == TriggerSourceType.DAY_START) {
                // An unknown option id or any other action leaves the day-start preferences
                // untouched.
                when (choice?.action) {
                    "day_start.show_overview" -> DayStartPreferences.recordAccept(ctx)
                    "trigger.dismiss" ->
                        DayStartPreferences.recordDecline(ctx, LocalDate.now())
                }
            }
        }
    }

    // Tries to resolve a pending proactive interaction locally by matching
    // the user's spoken reply against the option vocabulary. Returns true if
    // the utterance was consumed as a response.
    private fun tryResolveProactiveInteraction(text: String): Boolean {
        val pending = pendingProactiveInteraction ?: return false
        val (interaction, trigger) = pending
        val option = ProactiveResponseMatcher.match(text, trigger.interactionOptions)
        // Speaker verification decides whether the matched option may resolve;
        // otherwise the reply falls through unchanged.
        option ?: return false
        // When trust is refused, the interaction stays pending, so a later reply can still resolve
        // it.
        if (!ConfirmationTrust.mayResolve(option.action, lastSpeakerVerified)) return false
        // Cleared before the asynchronous response starts, so a second matching utterance cannot
        // resolve the same interaction twice.
        pendingProactiveInteraction = null
        respondToProactiveInteraction(interaction.id, option.id)
        return when (option.action) {
            "trigger.snooze" -> {
                // When a minutes value is present, it fills the formatted snooze message;
                // otherwise the generic message is spoken.
                val minutes = option.parameters?.get("minutes")
                addAndSpeak(
                    if (minutes != null) {
                        str(R.string.companion_proactive_snooze_minutes, minutes)
                    } else {
                        str(R.string.companion_proactive_snooze)
                    }
                )
                true
            }
            "trigger.dismiss" -> {
                addAndSpeak(str(R.string.companion_proactive_dismissed))
                true
            }
            "medication.confirm_taken" -> {
                // Mark the medication named by the trigger's source reference
                // as taken for the trigger's scheduled slot.
                val medicationId = trigger.sourceReferenceId?.toIntOrNull()
                // A missing or non-numeric reference marks nothing, yet the reply is still treated
                // as consumed.
                if (medicationId != null) {
                    markMedicationTaken(medicationId, trigger.scheduledAt)
                }
                true
            }
            "day_start.show_overview" -> {
                speakDayOverview()
                true
            }
            else -> {
                addAndSpeak(str(R.string.companion_proactive_noted))
                true
            }
        }
    }

    private companion object

}
