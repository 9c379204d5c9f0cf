package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.companion.AgendaConfirmItem
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.EmergencyDial
import com.pritevo.app.companion.HouseRulesDisplay
import com.pritevo.app.companion.PersonalityLearner
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.memory.MemoryQuestion
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.ChatDeliveredChecks
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.GuidedHelpSession
import com.pritevo.app.proactive.GuidedHelpStore
import com.pritevo.app.proactive.PreferenceDrop
import com.pritevo.app.proactive.TurnGate
import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.wellness.ActivityTracker
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private var chattyTurns = 0
    private var conversationSwitchDeclined = false
    private var conversationSwitchProposed = false
    private var pendingAgendaConfirmItem: AgendaConfirmItem? = null
    private var pendingComfortOffer: VoiceMessage? = null
    private var pendingGroceryConfirmItems: List<StructuredGroceryItem>? = null
    private var pendingMemoryContext: Deferred<MemoryContext>? = null
    private var pendingMemoryId: String? = null
    private var pendingMemoryQuestion: MemoryQuestion? = null
    private val repo: CommitmentBackedAgendaRepository
    private val personalityLearner: PersonalityLearner
    private val api: NareaApi
    internal val tts: CloudTtsManager
    val messages: SnapshotStateList<ChatMessage>
    internal val generationId: AtomicInteger
    private val bargeInEpoch: BargeInEpoch

    internal val ctx: Application = application
    @Volatile
    internal var crisis: CrisisSession? = null

    private companion object

    /** Holds the mic for a recording; [handedOver] marks whether it has been passed on. */
    private class RecordingHold { @Volatile var handedOver = false }

    // ─── SOS (exact-phrase trigger, immediate) ────────────────────────────────

    private val SOS_EXACT_PHRASES: Set<String>

    // ─── Send propagation ─────────────────────────────────────────────────────

    private var lastUserTurnText: String? = null
    private var activeSendJob: Job? = null

    /** Whether the last spoken reply expects an answer from the host. */
    @Volatile
    internal var lastSpokenContainsQuestion: Boolean = false

    fun send(text: String) {
        // The host's reply closes any delivered proactive check still open.
        val answeredChecks = runCatching { ChatDeliveredChecks.takeOnHostReply(ctx, text.trim()) }
            .getOrDefault(emptyList())
        ActivityTracker.log(ctx, "VOICE_INPUT")
        val trimmed = normalizeNareaSpelling(text.trim())
        if (trimmed.isEmpty()) return
        // Count host turn timestamp (for turn-gate)
        TurnGate.noteHostTurn()
        // Record the reply for PreferenceDrop learning (fire-and-forget).
        runCatching { PreferenceDrop.noteHostText(ctx, trimmed) }
        reportChatAnswer(trimmed, answeredChecks)
        val lower = trimmed.lowercase().trim()
        // Exact SOS phrases fire the SOS flow — guard against opening a second countdown.
        if (lower in SOS_EXACT_PHRASES && sosState == SosState.Idle) {
            messages.add(ChatMessage(true, trimmed))
            saveMessages()
            triggerSos()
            return
        }
        // Running crisis sessions intercept the turn before any other routing.
        if (handleCrisisTurn(trimmed)) return
        // Host answer to an inactivity check ("Are you okay?").
        if (inactivityCheckActive) {
            respondToInactivityCheck()
            return
        }
        // Onboarding interview: an age reply answers the age prompt locally and
        // short-circuits the LLM round trip entirely.
        val interviewAnswer = when (interviewStep) {
            InterviewStep.AGE -> parseDutchAge(trimmed)?.let { age ->
                when {
                    age < 65 -> "50-64"
                    age < 75 -> "65-74"
                    age < 85 -> "75-84"
                    else -> "85+"
                }
            }
            else -> null
        }
        if (interviewAnswer != null) {
            respondToInterviewAge(interviewAnswer)
            return
        }
        if (!showConversationScreen && detectsConversationIntent(trimmed)) {
            messages.add(ChatMessage(true, trimmed))
            saveMessages()
            openConversationScreen()
            return
        }
        if (detectsDayOverviewIntent(trimmed)) {
            messages.add(ChatMessage(true, trimmed))
            saveMessages()
            speakDayOverview()
            return
        }

        // Add user message to list immediately.
        messages.add(ChatMessage(true, trimmed))
        saveMessages()
        if (tryResolveProactiveInteraction(trimmed)) return
        // If a proactive comfort offer is open, a YES/NO plays it or declines it. Any other
        // utterance dismisses the offer and lets the message proceed normally.
        pendingComfortOffer?.let { offer ->
            when (matchesYesNo(trimmed)) {
                true -> {
                    pendingComfortOffer = null
                    isThinking = false
                    playComfortMessage(offer)
                    return
                }
                false -> {
                    pendingComfortOffer = null
                    isThinking = false
                    addAndSpeak(str(R.string.companion_comfort_declined))
                    return
                }
                null -> {
                    pendingComfortOffer = null
                }
            }
        }
        // A pending memory question may consume the utterance (no LLM round trip).
        if (pendingMemoryQuestion != null && answerPendingMemoryQuestion(trimmed)) return
        // Resolve a "could be wrong" confirmation if one was pending.
        pendingMemoryId?.let { memId ->
            when (trimmed.lowercase().trim()) {
                "ja hoor", "ja dat klopt", "ja", "correct" -> {
                    pendingMemoryId = null
                    val profileId = HouseholdSession.memberId(ctx) ?: return
                    viewModelScope.launch {
                        runCatching { api.confirmMemory(profileId, memId) }
                        addAndSpeak(str(R.string.companion_memory_confirmed))
                    }
                    return
                }
                "nee", "niet", "nee hoor", "vergeet het" -> {
                    pendingMemoryId = null
                    addAndSpeak(str(R.string.companion_memory_declined))
                    return
                }
                else -> { pendingMemoryId = null } // treat as a new message
            }
        }
        // Resolve a grocery item confirmation: YES/NO/unclear.
        pendingGroceryConfirmItems?.let { items ->
            val answer = matchesYesNo(trimmed)
            isThinking = false
            when (answer) {
                true -> {
                    pendingGroceryConfirmItems = null
                    viewModelScope.launch { confirmGroceryItems(items) }
                    return
                }
                false -> {
                    pendingGroceryConfirmItems = null
                    addAndSpeak(str(R.string.companion_grocery_left_alone))
                    return
                }
                else -> { pendingGroceryConfirmItems = null } // unclear → proceed normally
            }
        }
        // Resolve an agenda item confirmation.
        // User says YES or NO; if YES, add to agenda. If unclear, drop it.
        pendingAgendaConfirmItem?.let { item ->
            val answer = matchesYesNo(trimmed)
            isThinking = false
            when (answer) {
                true -> {
                    pendingAgendaConfirmItem = null
                    viewModelScope.launch {
                        runCatching {
                            repo.captureAt(item.title, item.whenEpochMillis)
                        }.onSuccess {
                            addAndSpeak(str(R.string.companion_agenda_added))
                        }.onFailure {
                            addAndSpeak(str(R.string.companion_agenda_add_failed, item.title))
                        }
                    }
                    return
                }
                false -> {
                    // User said NO — leave it alone, no more questions.
                    pendingAgendaConfirmItem = null
                    addAndSpeak(str(R.string.companion_agenda_left_alone))
                    return
                }
                else -> { pendingAgendaConfirmItem = null } // unclear → proceed normally
            }
        }

        // While a guided-help session is unfinished, the guided-help agent keeps this conversation.
        val activeGuided = GuidedHelpStore.current(GuidedHelpStore.of(ctx))
        if (routesToGuidedHelp(
                activeGuided != null,
                lower in SOS_EXACT_PHRASES,
                inactivityCheckActive,
            )
        ) {
            isThinking = true
            viewModelScope.launch {
                val answer = runCatching { GuidedHelpSession.takeTurn(ctx, trimmed, false) }.getOrNull()
                isThinking = false
                // On failure stay quiet rather than improvise.
                val reply = answer?.reply.orEmpty()
                if (reply.isNotBlank()) addAndSpeak(reply)
            }
            return
        }

        // Identity questions are answered locally so the answer stays deterministic.
        identityAnswerFor(trimmed)?.let { reply ->
            isThinking = false
            messages.add(ChatMessage(false, reply))
            saveMessages()
            viewModelScope.launch { speakPipelined(reply) }
            return
        }

        // Grocery: intercept an explicit list-send request.
        if (featureFlags.groceryEnabled && isSendGroceryListQuery(trimmed)) {
            viewModelScope.launch { sendGroceryListToFamily() }
            return
        }
        // Grocery: intercept "wat staat er al op de boodschappenlijst" — short-circuits
        // without touching the LLM.
        if (featureFlags.groceryEnabled && isShowGroceryListQuery(trimmed)) {
            viewModelScope.launch { speakGroceryList() }
            return
        }

        // Stale-reply guard: each send() gets its own turn id. cancel() is cooperative, so a
        // just-finished older turn may still land — checking the id (not just cancellation)
        // keeps an older turn's reply from overwriting a newer one. Incremented on every
        // send() that reaches the LLM turn (after the local intercepts).
        val turnId = generationId.incrementAndGet()
        activeSendJob?.cancel()
        activeSendJob = viewModelScope.launch {
            isThinking = true
            // Embed first: the turn context is built with the turn's own vector.
            val turnEmbedding = withContext(Dispatchers.Default) { embedTurn(trimmed) }
            val turns = withContext(Dispatchers.Default) { turnsFor(trimmed, turnEmbedding) }
            var rephraseSpoken = false
            val rephraseJob = launch { if (speakRephrase(trimmed)) rephraseSpoken = true }
            val slowJob = launch { speakSlowReplyNotice { rephraseSpoken } }

            try {
                lastUserTurnText = trimmed
                pendingMemoryContext = viewModelScope.async(Dispatchers.IO) { loadMemoryContext(trimmed) }
                // An active crisis rides this turn's request.
                val crisisPayload =
                    crisis?.toRequestPayload(System.currentTimeMillis())
                val reply = streamingReply(
                    CompanionTurn(
                        userText = trimmed,
                        turns = turns,
                        crisis = crisisPayload,
                    ),
                ) { generationId.get() != turnId }

                // Let the crisis session note and adjust the reply.
                val finalReply = noteCrisisReply(trimmed, reply)

                rephraseJob.cancel()
                slowJob.cancel()

                if (generationId.get() != turnId) return@launch

                val epoch = bargeInEpoch.current()
                isThinking = false
                val correctedDisplayText = applyGroceryActions(finalReply, trimmed)
                pendingGroceryConfirmItems = finalReply.groceryConfirmItems.takeIf { it.isNotEmpty() }
                // Agenda item confirmation gate: surface fuzzy-date items for yes/no.
                pendingAgendaConfirmItem = finalReply.agendaConfirmItem
                // Grocery item confirmation gate: a pending confirmation is routed to the UI
                // instead of showing and speaking the reply.
                if (finalReply.groceryPendingConfirmation != null) {
                    groceryPendingConfirmation = finalReply.groceryPendingConfirmation
                    return@launch
                }

                messages.add(ChatMessage(false, correctedDisplayText ?: finalReply.displayText))
                val houseRulesBubble = HouseRulesDisplay.extraBubble(
                    action = finalReply.houseRule?.action,
                    rules = finalReply.houseRules,
                    heading = str(R.string.companion_house_rules_heading),
                    empty = str(R.string.companion_house_rules_none),
                )
                if (houseRulesBubble != null) {
                    messages.add(
                        ChatMessage(
                            fromUser = false,
                            text = houseRulesBubble,
                        )
                    )
                }
                saveMessages()
                lastSpokenContainsQuestion = SpokenQuestion.expectsAnswer(
                    correctedDisplayText ?: finalReply.text,
                    finalReply.restProposalUntilIso != null,
                )

                val recordingHold = holdMicForRecording(finalReply, coroutineContext[Job])

                // Grocery outcomes are spoken as-is; otherwise the reply goes through the pipeline.
                if (correctedDisplayText != null) {
                    tts.speak(correctedDisplayText) { bargeInEpoch.movedOn(epoch) }
                } else {
                    speakPipelined(finalReply.text, epoch)
                }

                // Update question tracker after speaking completes.
                val wasInterrupted = bargeInEpoch.movedOn(epoch)
                if (wasInterrupted) lastSpokenContainsQuestion = false

                recordTurnForMemory(trimmed, finalReply.text)
                finalReply.pendingMemoryId?.let { pendingMemoryId = it }

                if (finalReply.followUpEvent != null && finalReply.followUpDate != null) {
                    viewModelScope.launch(Dispatchers.IO) { scheduleFollowUp(finalReply) }
                }

                viewModelScope.launch(Dispatchers.IO) { persistReply(finalReply) }
                viewModelScope.launch(Dispatchers.IO) { recordReplyActivity(finalReply) }

                if (!wasInterrupted) {
                    // Morning day facts follow the reply unless the host interrupted.
                    runCatching { speakMorningDayFacts(finalReply) }
                    finalReply.wakeNote?.let { addAndSpeak(it) }
                    if (recordingHold == null) {
                        maybeOfferComfort()
                    }
                }
                if (recordingHold != null) {
                    playHeldRecording(finalReply, recordingHold, wasInterrupted)
                }
                // Let the personality learner see this exchange.
                personalityLearner.recordInteraction(trimmed, finalReply.text)

                // A sanitized emergency number dials directly; otherwise a requested call
                // opens the dialer.
                val emergencyDial = EmergencyDial.sanitize(finalReply.emergencyDial)
                if (emergencyDial != null) {
                    ReplyActions.dialEmergency(ctx, emergencyDial)
                } else {
                    finalReply.callTarget?.let { openDialer(it, finalReply.callChannel) }
                }

                finalReply.familyMessage?.let { deliverFamilyMessage(it) }

                openQuietWindow(finalReply)

                viewModelScope.launch(Dispatchers.IO) { notifyReplyShown(finalReply) }

                finalReply.urlToOpen?.let { urlToOpen = it }

                // Conversation screen switch proposal
                if (!showConversationScreen) {
                    if (conversationSwitchProposed && trimmed.agreesToSwitch()) {
                        conversationSwitchProposed = false
                        chattyTurns = 0
                        openConversationScreen(false)
                    } else if (conversationSwitchProposed) {
                        // Host replied to the proposal (agree short-circuited above):
                        // a decline mutes further proposals.
                        conversationSwitchProposed = false
                        if (trimmed.declinesSwitch()) conversationSwitchDeclined = true
                        chattyTurns = 0
                    } else if (finalReply.conversationMode) {
                        // Only turns the worker marks as conversation mode count.
                        chattyTurns++
                        val gotTrimmed = chattyTurns >= 3
                        val wouldAsk = wasInterrupted || (gotTrimmed && conversationSwitchDeclined || SpokenQuestion.containsQuestion(finalReply.text))
                        if (gotTrimmed && !wouldAsk) {
                            chattyTurns = 0
                            conversationSwitchProposed = true
                            addAndSpeak(str(R.string.companion_conversation_switch_proposal))
                        }
                    } else {
                        chattyTurns = 0
                    }
                }
            } finally {
                isThinking = false
                // Stop the rephrase and slow-reply jobs.
                rephraseJob.cancel()
                slowJob.cancel()
            }
        }
    }

}
