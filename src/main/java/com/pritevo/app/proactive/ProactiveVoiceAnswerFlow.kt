package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CloudCompanionEngine
import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.MedicationHelpDialogue
import com.pritevo.app.medication.MedicationTakenRecorder
import com.pritevo.app.memory.MemoryQuestionPicker
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.NareaApi
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.ui.SosCancel
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.util.isOnline
import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.voice.CloudSpeechManager
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.ForeignVoice
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.MicrophoneArbiter
import com.pritevo.app.voice.PopupMicWait
import com.pritevo.app.voice.RecordingStats
import com.pritevo.app.voice.SingleOwnerArbiter
import com.pritevo.app.voice.SpeechEvidence
import com.pritevo.app.voice.SpeechStreams
import com.pritevo.app.voice.TextToSpeechManager
import com.pritevo.app.voice.VoiceprintEncoder
import com.pritevo.app.voice.VoskSpeechManager
import com.pritevo.app.voicemessage.VoiceMessageCache
import com.pritevo.app.wellness.HostIsUp
import com.pritevo.app.wellness.HostUpRecorder
import com.pritevo.app.wellness.MorningDayFacts
import com.pritevo.app.wellness.MorningGreeting
import com.pritevo.app.wellness.MorningTips
import com.pritevo.app.wellness.ObservedWakeTime
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * All state lives in this single object, so it is shared across every call in the process.
 */
object ProactiveVoiceAnswerFlow {
    private const val TAG = "ProactiveVoiceAnswerFlow"

    private val STATUS_SPEAKING = VoiceFlowStatus.SPEAKING
    internal val STATUS_LISTENING = VoiceFlowStatus.LISTENING
    private val STATUS_THINKING = VoiceFlowStatus.THINKING

    /**
     * Slot-afsluitregel.
     */
    const val CLOSING_LINE: String = "Dat was het, dank je wel. Fijne dag verder."

    /**
     * Every run holds this lock for its whole conversation, so a second call waits until the first
     * has finished speaking and listening.
     */
    private val mutex = Mutex()

    /** Acties die na het uitspreken van een antwoord worden uitgevoerd. */
    private var afterSpeech: MutableList<suspend () -> Unit>? = null
    /**
     * Vraagt of de bewoner een waarschuwing annuleert. Is er niets ingesteld, dan luistert
     * [askCompanionReply] zelf kort naar een annulering.
     */
    private var alertCancel: (suspend () -> Boolean)? = null
    private var closeAfterChoice = false

    /**
     * Volatile so the scheduled prompt's identity check sees the latest session even when it runs
     * on another thread.
     */
    @Volatile
    private var crisis: CrisisSession? = null

    // Pending "ongoing crisis" self-prompt, scheduled when a crisis session starts. Cancelled the
    // instant the crisis ends so it never fires after recovery.
    private var crisisOngoingJob: Job? = null

    // Set on the first distress trigger and kept for the rest of the process lifetime.
    private var distressHeard = false

    @Volatile
    private var listenBudget: PopupListenBudget? = null

    @Volatile
    internal var micSilencedThisSession = false
    private var recordingPlayer: (suspend (File) -> Unit)? = null
    private var sessionTranscript: SessionTranscript? = null

    // Lazily created, shared across sessions (double-checked locking).
    @Volatile
    private var voiceprintEncoder: VoiceprintEncoder? = null

    private val unconfirmedDedupe = UnconfirmedUrgent.Dedupe()

    @Throws(FileNotFoundException::class)
    private fun voiceprintEncoder(context: Context): VoiceprintEncoder {
        voiceprintEncoder?.let { return it }
        // Without the lock, the null check passes for both of two racing callers. Rechecking under
        // the lock means only one encoder is built, and the application context keeps it from
        // holding an Activity. If the constructor throws, the field stays null and the next call
        // tries again.
        return synchronized(this) {
            voiceprintEncoder
                ?: VoiceprintEncoder(context.applicationContext).also { voiceprintEncoder = it }
        }
    }

    /**
     * Mutex is not reentrant, so calling withTurnLock again inside block suspends forever.
     */
    suspend fun <T> withTurnLock(block: suspend () -> T): T =
        mutex.withLock { block() }

    /**
     * The answer may change right after it is read. It cannot reserve the turn.
     */
    fun isBusy(): Boolean = mutex.isLocked

    /**
     * Trigger-ids van de lopende sessie.
     */
    private var sessionTriggerIds: List<String> = emptyList()

    suspend fun run(
        context: Context,
        triggerId: String,
        onStatusChanged: (VoiceFlowStatus) -> Unit = {},
    ) {
        runSession(context, listOf(triggerId), onStatusChanged)
    }

    /**
     * Guided medication help in one conversation. The path is driven by
     * [MedicationHelpDialogue]: what the participant said classifies the
     * obstacle, one more answer is heard unless the dialogue escalates at once
     * or the dose was already taken, and an urgent reply always leaves an
     * escalation entry first. A cancelled emergency countdown reports no
     * emergency handoff.
     */
    @Suppress("LongParameterList")
    suspend fun runMedicationHelp(
        context: Context,
        medicationName: String,
        dosage: String?,
        medicationId: Int?,
        onStatusChanged: (com.pritevo.app.ui.VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit
    ) = mutex.withLock {
        // An application context for the TTS, and the playback stream usage.
        val appContext = context.applicationContext
        val streamManager = com.pritevo.app.voice.TextToSpeechManager(
            appContext,
            streamUsage = com.pritevo.app.voice.SpeechStreams.usageFor(false)
        )
        val tts = com.pritevo.app.voice.CloudTtsManager(context.applicationContext, streamManager)
        var warned = false
        PopupConversation.start()
        try {
            suspend fun say(text: String) {
                onStatusChanged(STATUS_SPEAKING)
                onQuestionChanged(text)
                PopupConversation.narea(text)
                tts.speak(text)
            }

            // 1. Open on the point, then listen once.
            say(MedicationHelpDialogue.opening(medicationName, dosage.orEmpty()))
            onStatusChanged(STATUS_LISTENING)
            // Falls back to the medication name when there is no id, so the check id is never
            // empty of a key.
            val checkId = "medhelp-${medicationId ?: medicationName}"
            var heard = listenOnce(context)
            // The urgent entry is written before any classification, so it stands even if the flow
            // ends early.
            heard.urgentTextOrNull()?.let {
                escalateUnconfirmedUrgent(
                    context, checkId, TriggerSourceType.MEDICATION,
                    medicationName, it
                )
            }
            var transcript = heard.transcriptOrNull().orEmpty()

            // 2. Classify and give the matching guidance.
            val obstacle = MedicationHelpDialogue.classify(transcript)
            say(MedicationHelpDialogue.guidance(obstacle, medicationName))

            // 3. One more answer unless the dialogue escalates at once or the
            //    dose was already taken.
            var attempts = 1
            var hasFollowUp = true
            val givesOneMoreShot = MedicationHelpDialogue.shouldEscalate(
                obstacle, attempts = attempts, stillStuck = hasFollowUp
            ) == false &&
                obstacle != MedicationHelpDialogue.Obstacle.ALREADY_TAKEN
            if (givesOneMoreShot) {
                onStatusChanged(STATUS_LISTENING)
                heard = listenOnce(context)
                // The final escalation check sees two attempts only when a second answer was
                // heard.
                attempts++
                heard.urgentTextOrNull()?.let {
                    escalateUnconfirmedUrgent(
                        context, checkId, TriggerSourceType.MEDICATION,
                        medicationName, it
                    )
                }
                // A blank second answer keeps the first transcript, so the handoff summary still
                // carries what was said.
                transcript = heard.transcriptOrNull().orEmpty().ifBlank { transcript }
                // A null result from solved counts as unresolved, the same as false.
                hasFollowUp = MedicationHelpDialogue.solved(
                    heard.transcriptOrNull().orEmpty()) != true
                if (!hasFollowUp) {
                    say(HostLanguage.pick("Mooi, dan is het gelukt. Ik zet het erbij.",
                            "Lovely, so that worked. I will note it down."))
                }
            }

            // 4. Decide the channel.
            val channel = MedicationHelpDialogue.shouldEscalate(
                obstacle, attempts = attempts, stillStuck = hasFollowUp
            )
            val summary = MedicationHelpDialogue.handoffSummary(
                obstacle, Profile.name(appContext), medicationName, transcript
            )
            var handoff = MedicationHelpDialogue.handoffChannel(obstacle, channel)

            if (handoff == MedicationHelpDialogue.Handoff.EMERGENCY) {
                // A cancellable countdown before the emergency handoff.
                warned = com.pritevo.app.voice.SpeechVolume.ensureAudible(context)
                say(context.getString(R.string.companion_alert_countdown_voice))
                onStatusChanged(STATUS_LISTENING)
                if (heardCancelWithin(context)) {
                    say(context.getString(R.string.companion_sos_cancelled))
                    // Setting NONE after a cancel means the report records no emergency handoff
                    // and the closing line is skipped.
                    handoff = MedicationHelpDialogue.Handoff.NONE
                }
            }

            // 5. Report, then say the handoff is underway.
            reportMedicationHelp(context, summary, handoff, medicationId)
            // The closing line is spoken only when escalation was decided and a handoff remains.
            if (channel && handoff != MedicationHelpDialogue.Handoff.NONE) {
                say(HostLanguage.pick(
                    "Ik heb het doorgegeven. Er neemt zo iemand contact met je op.",
                    "I have passed it on. Someone will be in touch with you shortly."
                ))
            }
        } finally {
            // Volume is restored only when the countdown path ran ensureAudible. The finally block
            // also stops TTS and shuts the stream down on error or coroutine cancellation.
            if (warned) com.pritevo.app.voice.SpeechVolume.restore(context)
            tts.stop()
            streamManager.shutdown()
        }
    }

    /**
     * Vraagt de persoon in de popup of hij/zij hulp wil bij [goal]. Leest het
     * hulpaanbod voor, luistert naar het antwoord en start bij "ja" een
     * begeleide sessie via [GuidedHelpSession.acceptOffer]. Bij een nee of geen
     * antwoord wordt er niets geopend; de uitkomst gaat naar
     * [GuidedHelpSession.recordOfferOutcome].
     */
    suspend fun runGuidedOffer(
        context: Context,
        triggerId: String,
        checkType: String,
        goal: String,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit
    ) = mutex.withLock {
        val appContext = context.applicationContext
        // If the host already closed the conversation, nothing is spoken, but the outcome is still
        // recorded so the goal is not left without a result.
        if (HostClosedGate.closedByHost(appContext, triggerId)) {
            Log.i(TAG, "hulpaanbod vervalt: host sloot het gesprek zelf af")
            GuidedHelpSession.recordOfferOutcome(
                appContext,
                goal,
                "hulp niet aangeboden voor '$goal': de host had het gesprek al afgesloten"
            )
            return@withLock
        }
        val status = logged(onStatusChanged)
        val tts = TextToSpeechManager(
            context = appContext,
            streamUsage = SpeechStreams.usageFor(alarm = false)
        )
        val cloud = CloudTtsManager(context = appContext, fallback = tts)
        PopupConversation.start()
        try {
            val offer = appContext.getString(R.string.guidedhelp_offer)
            say(appContext, cloud, status, onQuestionChanged, offer)

            status(STATUS_LISTENING)
            val heard = listenOnce(appContext)
            status(STATUS_THINKING)
            val transcript = heard.transcriptOrNull()
            val reply = GuidedOfferAnswer.classify(transcript)
            // Only the first 40 characters are logged; a null transcript logs as empty.
            Log.i(TAG, "hulpaanbod: '${transcript.orEmpty().take(40)}' -> $reply")

            when (reply) {
                OfferReply.ACCEPT -> {
                    say(appContext, cloud, status, onQuestionChanged, appContext.getString(R.string.guidedhelp_handoff))
                    // A journal failure is swallowed so that acceptOffer still runs. The same
                    // applies to the other replies.
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod aangenomen") }
                    GuidedHelpSession.acceptOffer(appContext, triggerId, checkType, goal)
                }
                OfferReply.DECLINE -> {
                    say(appContext, cloud, status, onQuestionChanged, appContext.getString(R.string.guidedhelp_declined))
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod afgeslagen") }
                    GuidedHelpSession.recordOfferOutcome(
                        appContext,
                        goal,
                        "hulp aangeboden voor '$goal', afgeslagen"
                    )
                }
                // Nothing is spoken here, only journaled and recorded.
                OfferReply.NO_ANSWER -> {
                    runCatching { DeliveryJournal.record(appContext, triggerId, "hulpaanbod: geen antwoord, niets geopend") }
                    GuidedHelpSession.recordOfferOutcome(
                        appContext,
                        goal,
                        "hulp aangeboden voor '$goal', geen antwoord"
                    )
                }
            }
        } finally {
            // Runs on every path, including exceptions and the early replies. The cloud manager is
            // stopped before the shared tts it was built on is shut down.
            cloud.stop()
            tts.shutdown()
        }
    }

    /** Record and speak one guided proactive turn, also mirroring it to the popup conversation. */
    private suspend fun say(
        app: Context?,
        tts: CloudTtsManager,
        setStatus: (VoiceFlowStatus) -> Unit,
        setQuestion: (String) -> Unit,
        text: String,
    ) {
        // Status and question are set before speech so the screen shows the text while it is
        // spoken.
        setStatus(STATUS_SPEAKING)
        setQuestion(text)
        PopupConversation.narea(text)
        // app must be non-null here, or this call throws after the popup already shows the text.
        ConversationLog.record(app!!, "popup", "narea", text)
        tts.speak(text)
    }

    /**
     * Journals a medication help request for the household, then per [channel] either sends
     * an SOS (and shares the location for it) or a family note. Failures are logged, not thrown.
     */
    private suspend fun reportMedicationHelp(
        context: Context,
        summary: String,
        channel: MedicationHelpDialogue.Handoff,
        medicationId: Int?,
    ) {
        val appContext = context.applicationContext
        // Without a stored household id nothing is journaled or sent.
        val householdId = HouseholdSession.householdId(appContext) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(appContext) }
        // A failed journal write is only logged, so the SOS or note below is still attempted.
        runCatching { api.addJournalEvent(householdId, "medication_help", summary) }
            .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: journal event not written", it) }
        when (channel) {
            // The location is shared only when the SOS call succeeds and returns a non-null
            // result, and a failed share is swallowed without logging.
            MedicationHelpDialogue.Handoff.EMERGENCY ->
                runCatching { api.sendSosForId(householdId, summary) }
                    .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: sos not sent", it) }
                    .getOrNull()
                    ?.let { s -> runCatching { EmergencyLocation.shareFor(context, householdId, s) } }
            MedicationHelpDialogue.Handoff.FAMILY_NOTE ->
                runCatching { api.sendHostMessage(householdId, summary, medicationId) }
                    .onFailure { Log.w("ProactiveVoiceAnswerFlow", "medication help: note not sent", it) }
            MedicationHelpDialogue.Handoff.NONE -> Unit
        }
    }

    suspend fun runSession(
        context: Context,
        triggerIds: List<String>,
        onStatusChanged: (VoiceFlowStatus) -> Unit = {},
        onQuestionChanged: (String) -> Unit = {},
    ) {
        // Sessions never overlap: a later caller suspends here until the current session returns
        // or throws, and withLock releases the mutex either way.
        mutex.withLock {
            runSessionLocked(
                context = context,
                triggerIds = triggerIds,
                onStatusChanged = logged(onStatusChanged),
                onQuestionChanged = onQuestionChanged,
            )
        }
    }

    /**
     * Logs before forwarding, so each status is recorded even if inner throws.
     */
    private fun logged(inner: (VoiceFlowStatus) -> Unit): (VoiceFlowStatus) -> Unit =
        { status ->
            Log.i(TAG, "status -> ${status.name}")
            inner(status)
        }

    /**
     * One voice session over [triggerIds], in order: each open question is spoken and heard out
     * (an option, a wake or morning answer, a free answer the companion replies to), then the
     * conversation may go on, turn into a crisis dialogue or move to the chat, and closes.
     */
    private suspend fun runSessionLocked(
        context: Context,
        triggerIds: List<String>,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String) -> Unit,
    ) {
        val app = context.applicationContext
        val db = NareaDatabase.get(app)
        val transcript = SessionTranscript()
        val pending = mutableListOf<suspend () -> Unit>()
        sessionTranscript = transcript
        sessionTriggerIds = triggerIds
        afterSpeech = pending
        closeAfterChoice = false
        micSilencedThisSession = false
        val first = triggerIds.firstOrNull()?.let { db.triggerCandidateDao().get(it) }
        val alarmAudio = first?.sourceType?.usesAlarmAudio == true
        val localTts = TextToSpeechManager(context = app, streamUsage = SpeechStreams.usageFor(alarmAudio))
        val tts = CloudTtsManager(context = app, fallback = localTts)
        val say: suspend (String) -> Unit = { spoken ->
            runSessionLockedSay(onStatusChanged, transcript, app, tts, localTts, pending, spoken)
        }
        if (PopupListenBudget.applies(alarmAudio, crisis != null, false)) listenBudget = PopupListenBudget()
        var lastTriggerId = triggerIds.firstOrNull().orEmpty()
        try {
            if (triggerIds.isEmpty()) return
            for ((index, id) in triggerIds.withIndex()) {
                val trigger = db.triggerCandidateDao().get(id) ?: continue
                val interaction = db.proactiveInteractionDao().forTrigger(id)
                    .lastOrNull { it.state == InteractionState.AWAITING_RESPONSE } ?: continue
                lastTriggerId = id
                if (trigger.sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN) {
                    askMorningWellness(app, db, trigger, interaction, say, onStatusChanged) { it?.let(onQuestionChanged) }
                    continue
                }
                // A general how-are-you already answered in this session is not asked again.
                if (HowAreYouRepeat.alreadyAnswered(trigger.spokenMessage, transcript.lines())) continue
                if (!AskBudget.claim(app, id)) {
                    runCatching { DeliveryJournal.record(app, id, "niet opnieuw gevraagd: vraagbudget op") }
                    continue
                }
                onQuestionChanged(trigger.visualMessage)
                say(trigger.spokenMessage)
                askUntilSettled(
                    app, db, trigger, interaction, say, onStatusChanged,
                    singleTurn = SessionTurn.checkAnswerIsSingleTurn(index == triggerIds.lastIndex, trigger.sourceType.usesAlarmAudio),
                )
            }
            if (closeAfterChoice) return
            val end = if (crisis != null) {
                crisisLoop(app, db, lastTriggerId, say, onStatusChanged)
            } else {
                followUp(app, db, lastTriggerId, say, onStatusChanged)
            }
            when (end) {
                FollowUpEnd.TO_CHAT -> ProactiveOverlayActivity.handOffToChat(app, transcript.lines())
                FollowUpEnd.STOPPED -> say(HostLanguage.pick("Prima, dan laat ik je nu met rust.", SessionTurn.STOP_CLOSING_EN))
                FollowUpEnd.CRISIS_DONE -> Unit
                FollowUpEnd.SILENT, FollowUpEnd.ACKNOWLEDGED -> say(CLOSING_LINE)
            }
        } finally {
            runSessionLockedRunPending(pending)
            listenBudget = null
            sessionTranscript = null
            sessionTriggerIds = emptyList()
            afterSpeech = null
            tts.stop()
            localTts.shutdown()
        }
    }

    /**
     * Listens to the host until the question is settled: answered, closed, or given up after the
     * repeats and retries [SessionTurn] allows.
     */
    private suspend fun askUntilSettled(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        say: suspend (String) -> Unit,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        singleTurn: Boolean,
    ) {
        val type = trigger.sourceType
        val ref = trigger.sourceReferenceId
        val alarmMode = type.usesAlarmAudio
        var repeats = 0
        var retries = 0
        var askedToTap = false
        while (true) {
            onStatusChanged(STATUS_LISTENING)
            val heard = listenOnce(
                context,
                noSpeechMs = SessionTurn.noSpeechMsFor(type, ref),
                shortForeignCounts = SessionTurn.shortForeignCounts(type, ref),
                options = trigger.interactionOptions,
            )
            onStatusChanged(STATUS_THINKING)
            val urgent = heard.urgentTextOrNull()
            urgent?.let { escalateUnconfirmedUrgent(context, trigger, it) }
            val text = heard.transcriptOrNull()?.takeIf { it.isNotBlank() }
            if (text != null) {
                PopupConversation.host(text)
                runCatching { ConversationLog.record(context, "popup", "host", text) }
                // Asked in so many words to stop naming their habits: the detail is dropped.
                if (CheckDetailPreference.asksToDropDetail(text)) CheckDetailPreference.suppressHabits(context)
            }
            val answer = heard as? HeardResult.Answer
            if (text != null && type == TriggerSourceType.MORNING_WAKE &&
                handleWakeAnswer(context, db, trigger, interaction, text, say, answer?.speakerVerified, answer?.speechEvidence == true)
            ) return
            val option = text?.let { ProactiveResponseMatcher.match(it, trigger.interactionOptions) }
            if (option != null) {
                if (!ConfirmationTrust.mayResolveSpokenInPopup(option.action, answer?.speakerVerified)) {
                    if (ConfirmationTrust.untrustedTaken(askedToTap) == ConfirmationTrust.UntrustedTaken.ASK_TO_TAP) {
                        askedToTap = true
                        say(HostLanguage.pick("Wil je het even op het scherm aantikken?", "Could you tap it on the screen?"))
                    }
                    continue
                }
                val accepted = resolveWithOption(context, db, trigger, interaction, option)
                say(accepted ?: ChoiceConfirmation.textFor(context, option))
                if (ChoiceConfirmation.endsConversation(option)) closeAfterChoice = true
                return
            }
            val kind = text?.let { HostTurn.classify(it) }
            val action = SessionTurn.decideOnHeard(heard, kind, repeats, retries, alarmMode)
            when (action) {
                SessionAction.RESOLVE_AND_ADVANCE, SessionAction.ANSWER_THEN_ADVANCE -> {
                    if (text == null) return
                    val turns = SessionTranscript.turnsFor(sessionTranscript?.lines().orEmpty(), text, trigger.spokenMessage)
                    sessionTranscript?.host(text, unconfirmed = heard is HeardResult.Unverified)
                    val reply = askCompanionReply(
                        context, text, trigger.spokenMessage, say, singleTurn,
                        turnsOverride = turns,
                        unconfirmedUrgent = urgent != null,
                    )
                    say(reply.text)
                    finish(context, db, trigger, interaction, text, reply.text, unconfirmedUrgent = urgent != null)
                    return
                }
                SessionAction.ANSWER_THEN_REPEAT, SessionAction.ANSWER_THEN_SKIP -> {
                    if (text != null) {
                        val counter = ChoiceCounterQuestion.decide(kind ?: HostTurnKind.QUESTION_ONLY, trigger)
                        say(
                            if (counter is ChoiceCounterQuestion.Reply.Fixed) counter.text
                            else askCompanion(context, text, trigger.spokenMessage, say),
                        )
                    }
                    if (action == SessionAction.ANSWER_THEN_SKIP) return
                    repeats++
                    say(trigger.spokenMessage)
                }
                SessionAction.REPEAT -> {
                    if (SessionTurn.afterNonAnswer(repeats, alarmMode) == NonAnswerAction.LEAVE_OPEN) return
                    repeats++
                    say(trigger.spokenMessage)
                }
                SessionAction.CLOSE -> return
                SessionAction.ASK_TO_SPEAK_UP -> {
                    retries++
                    say(SessionTurn.inHostLanguage(SessionTurn.NIET_VERSTAAN))
                }
                SessionAction.ASK_AGAIN_VOICE_UNSURE -> {
                    retries++
                    say(ForeignVoice.line())
                }
            }
        }
    }

    /**
     * Listens for a spoken cancel of a family alert within the usual window; a cancel word
     * heard means the alert is called off.
     */
    private suspend fun listenForAlertCancel(context: Context): Boolean = heardCancelWithin(context)

    /**
     * One listening turn outside any budget: waits while the chat holds the microphone (unless
     * [yieldToChat] is off), records one answer and says what was heard, checked against the
     * host's voice. Speech of someone else, or speech the voice could not be checked on, only
     * counts when it is short; urgent words always surface.
     */
    internal suspend fun listenOnceUnbudgeted(
        context: Context,
        yieldToChat: Boolean = true,
        noSpeechMs: Long? = null,
        shortForeignCounts: Boolean = false,
        noPrintGate: Boolean = false,
        options: List<InteractionOption> = emptyList(),
    ): HeardResult {
        val app = context.applicationContext
        if (yieldToChat) {
            var waits = 0
            while (true) {
                when (PopupMicWait.next(MicrophoneArbiter.chatHoldsMic(), waits)) {
                    PopupMicWait.Step.GO -> break
                    PopupMicWait.Step.WAIT -> {
                        waits++
                        delay(PopupMicWait.RETRY_MS)
                    }
                    PopupMicWait.Step.GIVE_UP -> {
                        runCatching { DecisionLog.record(app, DecisionLog.popupWaitsChatListens()) }
                        return HeardResult.Silence
                    }
                }
            }
        }
        var verified: Boolean? = null
        var score: Float? = null
        var uncheckable = false
        var stats: RecordingStats? = null
        val encoder = if (noPrintGate) null else runCatching { voiceprintEncoder(app) }.getOrNull()
        var failed: (() -> Unit)? = null
        val speech = HybridSpeechManager(
            CloudSpeechManager(
                onFailure = { failed?.invoke() },
                baseUrl = ApiConfig.BASE_URL,
                voiceprintEncoder = encoder,
                onSpeakerVerified = { verified = it },
                onSpeakerScore = { score = it },
                onRecordingStats = { stats = it },
                onMicSilenced = { micSilencedThisSession = true },
                appContext = app,
                scoreSource = "popup",
                lateVerify = true,
                onSpeakerUncheckable = { uncheckable = true },
            ),
            lazy { VoskSpeechManager(app, onFailure = { failed?.invoke() }) },
            { isOnline(app) },
        )
        val micClaim = Ref.ObjectRef<SingleOwnerArbiter.Releasable?>()
        micClaim.element = MicrophoneArbiter.claim(TAG, ListenOnceNowStopFirst(speech))
        val text = try {
            suspendCancellableCoroutine<String?> { cont ->
                cont.invokeOnCancellation(ListenOnceNowDone(speech, micClaim))
                failed = { if (cont.isActive) cont.resume(null) }
                speech.startListening(noSpeechMs = noSpeechMs) { heard -> if (cont.isActive) cont.resume(heard) }
            }
        } finally {
            ListenOnceNowStopSecond(speech).invoke()
            listenOnceNowOnDone(micClaim)
        }
        stats?.let { s -> runCatching { DecisionLog.record(app, DecisionLog.popupRecording(SpeechEvidence.logLine(s))) } }
        if (text.isNullOrBlank()) {
            return stats?.let { SessionTurn.emptyTranscriptResult(it, verified) } ?: HeardResult.Silence
        }
        if (noPrintGate) {
            return SessionTurn.noPrintResult(text, options) ?: HeardResult.Answer(text, null, true)
        }
        if (uncheckable) return SessionTurn.uncheckableResult(text)
        if (ForeignVoice.isForeign(verified, score)) return SessionTurn.foreignResult(text, shortForeignCounts)
        return HeardResult.Answer(text, verified, SpeechEvidence.hasSpeechEvidence(stats, verified))
    }

    private suspend fun runSessionLockedRunPending(pending: MutableList<suspend () -> Unit>) {
        // Each queued step runs on its own: a failure in one must not skip the steps
        // queued behind it. A cancellation still wins.
        while (pending.isNotEmpty()) {
            try {
                // The step is taken off the queue before it runs, so one that throws is not
                // retried and the loop still ends. Steps added while a step runs are picked up
                // too, since the list is checked again on each pass.
                val step = pending.removeAt(0)
                step()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A single deferred step failed; the next one still runs.
            }
        }
    }

    /**
     * Speaks a reply in the voice session: shown as the narea bubble, logged, and spoken
     * through the cloud voice when one is given (otherwise through the local voice), in
     * the host language. Then runs the steps queued for the session.
     */
    private suspend fun runSessionLockedSay(
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        transcript: SessionTranscript,
        context: Context,
        tts: CloudTtsManager?,
        localTts: TextToSpeechManager,
        pending: MutableList<suspend () -> Unit>,
        spoken: String,
    ) {
        // Converted once, so the bubble, the log and the voice all get the same string.
        val text = SessionTurn.inHostLanguage(spoken)
        onStatusChanged(STATUS_SPEAKING)
        transcript.narea(text)
        PopupConversation.narea(text)
        ConversationLog.record(context, "popup", "narea", text)
        if (tts != null) tts.speak(text) else localTts.speakWhenReady(text)
        runSessionLockedRunPending(pending)
    }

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
            val heard = listenOnce(context, noSpeechMs = 20_000L)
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
                            awaitCancel = alertCancel ?: { listenForAlertCancel(context) }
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
                        userText = reply ?: "",
                        triggerQuestion = lastQuestion,
                        say = say,
                        singleTurnCheck = false,
                        unconfirmedUrgent = heard.urgentTextOrNull() != null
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

    /**
     * Flips the process-lifetime distress flag true; enters a crisis if none is active. Re-entry is a
     * no-op on the session.
     *
     * When a NEW session starts (not a re-entry), ALSO schedules the ongoing self-prompt, which only
     * fires while that same session is still the active crisis.
     */
    private fun beginCrisis(context: Context, kind: CrisisKind = CrisisKind.PANIC) {
        // Latch the distress flag whether or not a session is already running.
        distressHeard = true
        if (crisis != null) return
        val session = CrisisSession(
            id = UUID.randomUUID().toString().take(8),
            startedAt = System.currentTimeMillis(),
            kind = kind,
        )
        crisis = session
        // Re-aim the single ongoing slot at this session (replaces any prior one). The lambda lets the
        // scheduled prompt re-check the crisis is still the SAME active session before firing.
        crisisOngoingJob?.cancel()
        // === compares identity, so any later session fails the check, even one started right
        // after this one.
        crisisOngoingJob = CrisisSignal.scheduleOngoing(context, session) { crisis === session }
        // Logging failures are swallowed; the session is already set and must stay active.
        runCatching { DecisionLog.record(context, CrisisMode.logStarted()) }
    }

    /** Clears the live crisis session and cancels any pending ongoing self-prompt, then runs the per-end wrap-up. */
    private suspend fun finishCrisis(context: Context, session: CrisisSession, how: CrisisEnd) {
        // Cleared before the suspending wrap-up, so the ongoing check and any re-entry during it
        // see no active crisis.
        crisis = null
        crisisOngoingJob?.cancel()
        crisisOngoingJob = null
        CrisisFollowUps.wrapUp(context, session, how)
    }

    /**
     * A crisis follow-up was answered: when no crisis is active and the answer signals recovery,
     * drop the rest of its cascade.
     */
    private suspend fun noteCrisisFollowUpAnswered(context: Context, trigger: TriggerCandidate, transcript: String) {
        if (!CrisisMode.isFollowUp(trigger.sourceType, trigger.sourceReferenceId)) return
        // While a new crisis is active, a recovery answer leaves the cascade in place.
        if (crisis == null && CrisisMode.answersRecovery(transcript)) {
            // Expire the offer and drop the REST of its cascade. Safe to ignore the count here.
            runCatching { CrisisFollowUps.expireRemaining(context, trigger) }
        }
    }

    // de gebruiker stopt of afrondt, of er geëscaleerd wordt.
    private suspend fun followUp(
        context: Context, db: NareaDatabase, lastTriggerId: String,
        say: suspend (String) -> Unit, onStatusChanged: (VoiceFlowStatus) -> Unit,
    ): FollowUpEnd {
        var turns = 0
        var freeRepeatsLeft = 1
        // Wat Naréa het laatst zei.
        var lastSaid: String? = null
        // The hint is empty when the lookup throws or the stored message is null.
        val hint = lastTriggerId.let { id ->
            runCatching { db.triggerCandidateDao().get(id)?.spokenMessage }.getOrNull()
        }.orEmpty()
        val memoryStore = MemoryStore(db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
            db.memoryAuditDao(), hostName = { Profile.name(context) },
            syncStateDao = db.onlineSyncStateDao())
        // Alleen een geheugenvraag stellen als SessionTurn dat toelaat.
        var memoryQuestion =
            if (SessionTurn.mayAskMemoryQuestion(distressHeard,
                    sessionTranscript?.lines()?.lastOrNull { !it.fromUser }?.text,
                    RestProposalMemory.pending() != null)) {
                // If picking fails, the session simply has no memory question.
                runCatching {
                    MemoryQuestionPicker.pick(memoryStore, db.memoryCandidateDao(), System.currentTimeMillis())
                }.getOrNull()
            } else null
        memoryQuestion?.let { question ->
            say(question.text)
            lastSaid = question.text
        }
        // The loop also keeps running past the normal budget while a rest proposal is still
        // pending.
        while (SessionTurn.mayFollowUp(turns, lastSaid) ||
            SessionTurn.mayFollowUpRest(turns, RestProposalMemory.pending() != null)) {
            onStatusChanged(STATUS_LISTENING)
            val heard = listenOnce(context)
            onStatusChanged(STATUS_THINKING)
            val spoken = heard.transcriptOrNull()
            val stopRequested = !spoken.isNullOrBlank() && ConversationClosers.isStop(spoken)
            // Ja/nee op precies de geheugenvraag gaat voor elke andere uitleg.
            val question = memoryQuestion
            // The memory question is cleared after a single listen. Only the first answer can be
            // read as yes or no. Any other answer falls through and is handled as a normal turn.
            if (question != null) {
                memoryQuestion = null
                // A stop request is never read as yes or no, so "stop" still ends the session
                // below.
                val confirmed = if (!spoken.isNullOrBlank() && !stopRequested) matchesYesNo(spoken) else null
                if (confirmed != null) {
                    val reply = context.getString(
                        MemoryQuestionPicker.answer(memoryStore, question, confirmed).reply)
                    say(reply); lastSaid = reply
                    // Skips turns++, so answering the memory question never uses up part of the
                    // turn budget.
                    continue
                }
            }
            // While a confirmation or a rest proposal is open, a short "okay" must count as the
            // answer and must not close the conversation.
            val acknowledged = !spoken.isNullOrBlank() &&
                !SessionTurn.awaitsConfirmation(lastSaid) &&
                RestProposalMemory.pending() == null &&
                ConversationClosers.isAcknowledgement(context, spoken)
            when (SessionTurn.followUpAction(heard, stopRequested, acknowledged)) {
                FollowUpAction.END_QUIETLY -> {
                    val why = if (heard is HeardResult.Unverified) "stem niet herkend" else "stilte"
                    Log.i(TAG, "doorpraten: gesprek klaar na beurt $turns ($why)")
                    return FollowUpEnd.SILENT
                }
                FollowUpAction.STOP_ASKED -> {
                    Log.i(TAG, "doorpraten: stopverzoek na beurt $turns, gesprek klaar")
                    return FollowUpEnd.STOPPED
                }
                FollowUpAction.ACKNOWLEDGED -> {
                    Log.i(TAG, "doorpraten: '$spoken' na beurt $turns, gesprek klaar")
                    return FollowUpEnd.ACKNOWLEDGED
                }
                FollowUpAction.ESCALATE_THEN_END -> {
                    // Noodzin zonder herkende stem: escaleren en zo nodig de crisismodus starten.
                    val last = runCatching { db.triggerCandidateDao().get(lastTriggerId) }.getOrNull()
                    escalateUnconfirmedUrgent(context, lastTriggerId, last?.sourceType, hint, spoken.orEmpty())
                    Log.i(TAG, "doorpraten: noodzin zonder herkende stem na beurt $turns, geëscaleerd")
                    // Checking crisis == null keeps a running crisis session from being started a
                    // second time.
                    if (crisis == null &&
                        CrisisMode.startsCrisis(spoken, false, null)) {
                        beginCrisis(context.applicationContext)
                        crisis?.noteHostText(spoken.orEmpty(),
                            runCatching { VoiceMessageCache.index(context) }.getOrDefault(emptyList()))
                        return crisisLoop(context, db, lastTriggerId, say, onStatusChanged)
                    }
                    return FollowUpEnd.SILENT
                }
                FollowUpAction.CONTINUE -> {
                    turns++
                    Log.i(TAG, "doorpraten: beurt $turns van 3")
                    MealReported.noteAnswer(context, spoken.orEmpty())
                    val reply = askCompanion(context, spoken.orEmpty(), hint, say, false)
                    say(reply)
                    lastSaid = reply
                    // Het eerste verzoek om herhaling telt niet als beurt.
                    if (SessionTurn.asksToRepeat(reply) && freeRepeatsLeft > 0) {
                        // This undoes the increment from the top of this branch. freeRepeatsLeft
                        // starts at 1, so only the first request to repeat is free.
                        freeRepeatsLeft--; turns--
                        Log.i(TAG, "doorpraten: niet verstaan, telt niet als beurt ($turns van 3)")
                    }
                    // This only logs. Whether the loop goes on is decided again by the loop
                    // condition.
                    if (!SessionTurn.mayFollowUp(turns) && SessionTurn.awaitsConfirmation(reply)) {
                        Log.i(TAG, "doorpraten: open vraag om akkoord, de popup wacht op het antwoord")
                    }
                }
            }
        }
        Log.i(TAG, "doorpraten: budget op, het gesprek verhuist naar het chatscherm")
        return FollowUpEnd.TO_CHAT
    }

    /**
     * Route a wake-prompt answer through [WakeResponse.parse]. A reply that
     * counts as awake for this source is treated as [WakeResponse.Awake].
     *
     *   * Snooze -> reschedule the ladder, confirm the new wake time and
     *     cancel the notification while keeping the ladder.
     *   * Awake -> optionally open a quiet window, confirm, record that the
     *     host is up and cancel the notification.
     *   * Unrecognised -> false, so the caller can fall back.
     */
    private suspend fun handleWakeAnswer(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        transcript: String,
        say: suspend (String) -> Unit,
        speakerVerified: Boolean?,
        speechEvidence: Boolean
    ): Boolean {
        val response = WakeResponse.parse(transcript)
        val countsAsAwake = WakeResponse.countsAsAwake(
            trigger.sourceType,
            response,
            HostTurn.classify(transcript),
            speakerVerified,
            speechEvidence
        )
        // A positive countsAsAwake verdict overrides the parsed reply, so even a reply parsed as
        // Snooze or Unrecognised takes the Awake branch.
        val parsed: WakeResponse = if (countsAsAwake) WakeResponse.Awake else response
        return when (val wake = parsed) {
            is WakeResponse.Snooze -> {
                // The Long literal keeps the multiplication out of Int range, e.g. 10 minutes adds
                // 600_000 ms to now.
                val until = System.currentTimeMillis() + wake.minutes * 60_000L
                Log.i(
                    TAG,
                    "snooze begrepen -> " + wake.minutes + " min, volgende om " +
                        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(until))
                )
                // The new wake time is stored before anything is spoken.
                ProactiveVoiceLadder.snoozeUntil(context, trigger.id, until)
                val clock = wake.untilClock
                // A reply that named a clock time is confirmed by that time rather than by the
                // minute count.
                val ack = if (clock != null) {
                    HostLanguage.pick(
                        "Prima, ik maak je om " + spokenDutchClock(clock.hour, clock.minute) +
                            " weer wakker. Slaap lekker.",
                        "Alright, I will wake you again at " +
                            spokenEnglishClock(clock.hour, clock.minute) + ". Sleep well."
                    )
                } else {
                    HostLanguage.pick(
                        "Prima, ik maak je over " + wake.minutes + " minuten weer wakker. Slaap lekker.",
                        "Alright, I will wake you again in " + wake.minutes + " minutes. Sleep well."
                    )
                }
                say(ack)
                ResponseHandler.resolveSnooze(
                    db.proactiveInteractionDao(),
                    interaction.id,
                    transcript,
                    "snooze " + wake.minutes + " min",
                    System.currentTimeMillis()
                )
                // The ladder keeps running so the snooze alarm can fire later.
                cancelNotificationKeepingLadder(context, trigger)
                true
            }
            WakeResponse.Awake -> {
                if (WakeResponse.asksForQuiet(transcript)) {
                    // A failure to open the quiet window is swallowed, so the greeting and
                    // resolution still happen.
                    runCatching {
                        HostQuietWindows.apply(context, "start", null, "niet gestoord worden")
                    }
                    say(
                        HostLanguage.pick(
                            "Fijn, goedemorgen. Ik laat je met rust.",
                            "Lovely, good morning. I will leave you in peace."
                        )
                    )
                } else {
                    say(HostLanguage.pick("Fijn, goedemorgen.", "Lovely, good morning."))
                }
                ResponseHandler.resolveFreeText(
                    db.proactiveInteractionDao(),
                    interaction.id,
                    transcript,
                    "wakker",
                    System.currentTimeMillis()
                )
                // Each bookkeeping step is wrapped separately, so one failing does not skip the
                // other or the cancel below.
                runCatching { ObservedWakeTime.markHostConfirmedUp(context) }
                runCatching {
                    noteHostIsUp(context, trigger.sourceType, snoozed = false, accepted = true)
                }
                // Unlike the snooze branch, this uses cancelNotification rather than the
                // ladder-keeping variant.
                cancelNotification(context, trigger)
                true
            }
            // Nothing is resolved or cancelled here, so the interaction and notification stay as
            // they were.
            WakeResponse.Unrecognised -> false
        }
    }

    /**
     * Resolves an interaction with the option the host chose. A medication
     * confirmation also records the taken dose. The option's result is reported,
     * the trigger's notification is cancelled, and the line returned by
     * [AdviceAccept.onAccepted] is handed back.
     */
    private suspend fun resolveWithOption(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        option: InteractionOption
    ): String? {
        // The interaction is resolved before any dose is recorded, so a failure while recording
        // still leaves the chosen option stored.
        OptionResolution.resolve(
            context = context,
            interactionDao = db.proactiveInteractionDao(),
            triggerDao = db.triggerCandidateDao(),
            interactionId = interaction.id,
            optionId = option.id,
            respondedAt = System.currentTimeMillis()
        )
        if (option.action == "medication.confirm_taken") {
            // A missing or non-numeric reference skips dose recording entirely, while the report,
            // cancellation and accept line still run.
            val medId = trigger.sourceReferenceId?.toIntOrNull()
            if (medId != null) {
                // Resolve this dose's slot from the medication row's timeOfDay.
                // A missing row or a failed read falls back to the plain path,
                // so the recorder is always called.
                val injected = try {
                    db.healthDao().getMedicationById(medId)?.timeOfDay
                } catch (_: Throwable) {
                    null
                }
                // A null timeOfDay leaves doseKey null, which routes to the plain record call
                // without a slot or date.
                val doseKey = injected?.let {
                    DoseKey.ofTrigger(trigger.sourceReferenceId, it, trigger.scheduledAt)
                }
                if (doseKey == null) {
                    MedicationTakenRecorder.record(context, medId) // plain/fallback path
                } else {
                    MedicationTakenRecorder.recordDose(context, medId, slot = doseKey.slot, date = doseKey.date)
                }
            }
        }

        // If the host chose one of the result-report options, record that answer.
        AdviceResultReporter.reportFromOption(context, option)

        // The notification is cancelled only after recording and reporting, so an exception
        // earlier keeps it visible.
        cancelNotification(context, trigger)
        return AdviceAccept.onAccepted(context, option)
    }

    /**
     * Notes that the host is up after answering a proactive question, when
     * [HostIsUp]'s policy says the answer shows it. A no-op in every other case.
     */
    private suspend fun noteHostIsUp(
        context: Context,
        triggerType: TriggerSourceType,
        snoozed: Boolean,
        // An explicit answer that the host is awake.
        accepted: Boolean = false
    ) {
        // The hour comes from the device's default time zone.
        val currentHour = LocalTime.now().hour
        val demonstrablyUp = HostIsUp.fromProactiveAnswer(
            sourceType = triggerType,
            wasSnooze = snoozed,
            hourOfDay = currentHour,
            explicitlyAwake = accepted
        )
        if (demonstrablyUp) HostUpRecorder.note(context, "gesproken antwoord")
    }

    /**
     * Verwerkt een herkend antwoord: zet de status om via resolveFreeText en voert pas daarna,
     * als dat gelukt is, de vervolgstappen uit.
     */
    private suspend fun finish(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        transcript: String,
        reply: String,
        // Urgente check zonder bevestigd antwoord: niet als antwoord tellen, wel escaleren.
        unconfirmedUrgent: Boolean = false,
    ) {
        // Returns before resolveFreeText, so the interaction is not marked answered and no outcome
        // is reported.
        if (unconfirmedUrgent) {
            // Alleen escaleren en in het journaal vastleggen; de check blijft open.
            escalateUnconfirmedUrgent(context, trigger, transcript)
            // A journal failure is swallowed so it cannot undo the escalation already done.
            runCatching {
                DeliveryJournal.record(
                    context,
                    trigger.id,
                    "noodzin zonder herkende stem: niet als antwoord geteld, check blijft open",
                )
            }
            return
        }
        val answered = ResponseHandler.resolveFreeText(
            db.proactiveInteractionDao(),
            interaction.id,
            transcript,
            reply,
            System.currentTimeMillis(),
        )
        // When resolveFreeText returns false, nothing is closed or reported and the notification
        // stays.
        if (answered) {
            noteCrisisFollowUpAnswered(context, trigger, transcript)
            // Dit antwoord toont dat de host bereikbaar is; fouten hier worden genegeerd.
            runCatching { noteHostIsUp(context, trigger.sourceType, false) }
            // Pas na resolveFreeText opruimen.
            closeAfterFreeTextAnswer(context, trigger.id, trigger.sourceType)
            QuestionOutcomeReporter.report(context, trigger.id, trigger.sourceType, QuestionOutcome.BEANTWOORD)
            postProactiveCheckResultAsync(context, trigger, transcript, reply)
            MealReported.noteAnswer(context, transcript, trigger.sourceType, trigger.sourceReferenceId)
        }
    }

    /**
     * Ruimt na een geslaagd vrij-tekst-antwoord de melding, de ochtendcheck en de spraakladder op.
     */
    internal fun closeAfterFreeTextAnswer(context: Context, triggerId: String, sourceType: TriggerSourceType) {
        // The notification is cancelled by the hash of triggerId, so it must have been posted
        // under that same id.
        NotificationManagerCompat.from(context).cancel(triggerId.hashCode())
        if (MorningCheckEscalation.silentUntilDeadline(sourceType)) {
            runCatching { MorningCheckLedger.onAnswered(context, triggerId) }
        }
        if (!sourceType.usesAlarmAudio) {
            ProactiveVoiceLadder.clear(context, triggerId)
        }
    }

    /**
     * Luistert herhaaldelijk tot het venster verstrijkt of een annuleerwoord gehoord wordt; true
     * alleen bij een annuleerwoord. Komt er binnen de resterende tijd geen resultaat, dan false.
     * Zonder transcript wordt kort gewacht en opnieuw geluisterd.
     */
    internal suspend fun heardCancelWithin(context: Context, windowMs: Long = 7_000L): Boolean {
        // The deadline is fixed once, and each pass gets only the time left, so the whole loop
        // stays within windowMs. With 7000 ms and a first listen of 5000 ms, the next one gets at
        // most 2000 ms.
        val deadline = System.currentTimeMillis() + windowMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0L) return false
            // A listen that outlasts the remaining time yields null and ends the wait with false.
            val heard = withTimeoutOrNull(left) { listenOnce(context) } ?: return false
            val text = heard.transcriptOrNull()
            if (text != null && SosCancel.isCancel(text)) return true
            // Only an empty result pauses 200 ms; a transcript without a cancel word listens again
            // at once.
            if (text == null) delay(200)
        }
    }

    /**
     * Eén luisterbeurt. Binnen een actieve popup-begroting loopt die via [PopupListenBudget],
     * anders rechtstreeks zonder begroting.
     */
    internal suspend fun listenOnce(
        context: Context,
        yieldToChat: Boolean = true,
        noSpeechMs: Long? = null,
        shortForeignCounts: Boolean = false,
        noPrintGate: Boolean = false,
        options: List<InteractionOption> = emptyList(),
    ): HeardResult {
        // The budget is used only when one is set and applies() accepts the current crisis state.
        val budget = listenBudget?.takeIf {
            PopupListenBudget.applies(false, crisis != null, !yieldToChat)
        }
        if (budget != null) {
            return budget.listen {
                listenOnceUnbudgeted(context, yieldToChat, noSpeechMs, shortForeignCounts, noPrintGate, options)
            }
        }
        return listenOnceUnbudgeted(context, yieldToChat, noSpeechMs, shortForeignCounts, noPrintGate, options)
    }

    /**
     * Interação matinal de bem-estar — DOIS turnos de escuta:
     *   a frase do trigger (sono)    → janela de escuta
     *   a pergunta de como se sente  → janela de escuta independente
     * A companion responde UMA vez a AMBAS as respostas juntas; depois o fecho
     * junta essa resposta aos factos do dia e à tip.
     * Devolve `true` quando a primeira resposta fica vazia.
     */
    private suspend fun askMorningWellness(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        say: suspend (String) -> Unit,
        onStatusChanged: (VoiceFlowStatus) -> Unit,
        onQuestionChanged: (String?) -> Unit,
    ): Boolean {
        // Primeira pergunta: a frase do trigger.
        say(trigger.spokenMessage)
        onStatusChanged(STATUS_LISTENING)

        val sleep = listenOnce(
            context,
            noSpeechMs = SessionTurn.noSpeechMsFor(trigger.sourceType, trigger.sourceReferenceId),
            shortForeignCounts = SessionTurn.shortForeignCounts(trigger.sourceType, trigger.sourceReferenceId),
            noPrintGate = true,
        )

        // Texto urgente ouvido é escalado de imediato.
        sleep.urgentTextOrNull()?.let { urgent ->
            escalateUnconfirmedUrgent(context, trigger, urgent)
        }

        // Urgent text was escalated above, before this blank check, so it is escalated even when
        // this returns true and the flow stops here.
        val sleepAnswer = sleep.transcriptOrNull()

        onStatusChanged(STATUS_THINKING)

        // Sem resposta → NÃO insistimos.
        if (sleepAnswer.isNullOrBlank()) return true

        // Regista cada resposta assim que a ouvimos.
        sessionTranscript?.host(
            sleepAnswer,
            unconfirmed = sleep.urgentTextOrNull() != null,
        )

        // Segunda pergunta da sequência: como o host se sente.
        // Mesma janela de escuta e mesmas regras.
        val mood = MorningGreeting.feelingQuestion(LocalDate.now().toEpochDay().toInt())
        // The question is shown before it is spoken, so the screen matches the audio.
        onQuestionChanged(mood)
        say(mood)
        onStatusChanged(STATUS_LISTENING)
        val moodHeard = listenOnce(
            context,
            noSpeechMs = SessionTurn.noSpeechMsFor(trigger.sourceType, trigger.sourceReferenceId),
            shortForeignCounts = SessionTurn.shortForeignCounts(trigger.sourceType, trigger.sourceReferenceId),
            noPrintGate = true,
        )
        moodHeard.urgentTextOrNull()?.let { urgent ->
            escalateUnconfirmedUrgent(context, trigger, urgent)
        }
        val moodAnswer = moodHeard.transcriptOrNull()

        onStatusChanged(STATUS_THINKING)

        // Ambas as respostas juntas → uma leitura.
        val moodTurn = moodAnswer?.takeIf { it.isNotBlank() }
        // sleepAnswer is already non-blank here, so only the mood turn can drop out: "slept badly"
        // plus a blank mood gives "slept badly".
        val combined = listOfNotNull(sleepAnswer.takeIf { it.isNotBlank() }, moodTurn)
            .joinToString(" ")
        moodTurn?.let {
            sessionTranscript?.host(
                it,
                unconfirmed = moodHeard.urgentTextOrNull() != null,
            )
        }

        val lines = sessionTranscript?.lines().orEmpty()
        // Turnos da sessão para o fecho matinal; lista vazia → null.
        val morningTurns = SessionTranscript.morningCloseTurns(lines)
            .takeIf { it.isNotEmpty() }
        // Urgency heard in either turn marks the whole reply, even if the other turn was calm.
        val urgentDetected = sleep.urgentTextOrNull() != null || moodHeard.urgentTextOrNull() != null
        val reply = askCompanionReply(
            context, combined, trigger.spokenMessage, say,
            singleTurnCheck = true,
            turnsOverride = morningTurns,
            unconfirmedUrgent = urgentDetected,
        )
        val line = reply.text
        // Com o host em sofrimento não acrescentamos os factos do dia nem a tip.
        val facts = if (reply.hostDistressed) {
            null
        } else {
            // A failure building the facts only drops them from the closing line; the reply is
            // still spoken.
            runCatching { MorningDayFacts.lineFor(context) }.getOrNull()
        }
        val tip = if (reply.hostDistressed) {
            null
        } else {
            runCatching { MorningTips.lineFor(context) }.getOrNull()
        }
        val replyLine = line.trimEnd().takeIf { it.isNotBlank() }
        // Blank parts are skipped, so the reply, facts and tip are joined by single spaces with no
        // gaps.
        val spoken = listOfNotNull(replyLine, facts, tip).joinToString(" ")
        say(spoken)
        // A tip só conta como gasta depois de dita.
        if (tip != null) MorningTips.markSpoken(context)
        finish(context, db, trigger, interaction, combined, spoken, urgentDetected)
        // false means the first answer was heard, even when the mood answer was blank.
        return false
    }

    /**
     * Defaults to a single-turn check with no unconfirmed urgency, and returns only the reply text
     * from the CheckReply.
     */
    private suspend fun askCompanion(
        context: Context,
        userText: String,
        triggerQuestion: String,
        say: suspend (String) -> Unit,
        singleTurnCheck: Boolean = true,
        unconfirmedUrgent: Boolean = false
    ): String {
        // Named argument needed because list sits between singleTurnCheck and unconfirmedUrgent;
        // list keeps its null default.
        return askCompanionReply(
            context,
            userText,
            triggerQuestion,
            say,
            singleTurnCheck,
            unconfirmedUrgent = unconfirmedUrgent
        ).text
    }

    /**
     * Vraagt de companion om een antwoord op [userText], voert de acties uit het antwoord uit
     * en bouwt de tekst die uitgesproken wordt.
     */
    private suspend fun askCompanionReply(
        context: Context,
        userText: String,
        triggerQuestion: String,
        say: suspend (String) -> Unit,
        singleTurnCheck: Boolean,
        turnsOverride: List<CompanionMessage>? = null,
        unconfirmedUrgent: Boolean,
    ): CheckReply {
        // These start empty and are only filled in by a successful reply, so a failed engine call
        // returns answered = null and distressed = false.
        var checkAnswered: Boolean? = null
        var hostDistressed = false
        var distressKind: String? = null
        var crisisStep: String? = null
        var crisisQuestion: String? = null
        val app = context.applicationContext
        val reminderScheduler = ReminderScheduler(app)
        val agenda = CommitmentBackedAgendaRepository(
            NareaDatabase.get(app).commitmentDao(),
            reminderScheduler,
            app,
        )
        val engine = CloudCompanionEngine(
            nameProvider = { Profile.name(app).takeIf { it.isNotBlank() } },
            agenda = agenda,
            userIdProvider = { HouseholdSession.memberId(app) },
            householdIdProvider = { HouseholdSession.householdId(app) },
            context = app,
            onAlarmScheduled = { title, epochMillis, insistent ->
                reminderScheduler.schedule(
                    AgendaItem("reminder_$epochMillis", title, epochMillis),
                    forceAlarm = insistent,
                    hostStatedTime = true,
                )
            },
        )

            // Het transcript gaat als echte beurten mee, tenzij de aanroeper eigen beurten meegeeft.
            val turns = turnsOverride ?: SessionTranscript.turnsFor(sessionTranscript?.lines().orEmpty(), userText, triggerQuestion)
            // Caller-supplied turns are not added to the transcript, so the host's text is only
            // recorded when the transcript supplies the turns.
            if (turnsOverride == null) sessionTranscript?.host(userText, unconfirmed = unconfirmedUrgent)
            val turn = CompanionTurn(
                userText = userText,
                turns = turns,
                singleTurnCheck = singleTurnCheck,
                proactiveFollowUp = true,
                // Loopt er al een crisissessie, dan gaat haar toestand mee.
                crisis = crisis?.toRequestPayload(System.currentTimeMillis()),
            )
            Log.i("ProactiveVoiceAnswerFlow", "askCompanion: triggerQ='$triggerQuestion' userText='$userText' memberId=${HouseholdSession.memberId(app)} householdId=${HouseholdSession.householdId(app)}")
            val text = runCatching {
                val reply = engine.reply(turn)
                // Alleen na een geslaagde beurt wordt het rustvoorstel vergeten.
                if (singleTurnCheck) RestProposalMemory.clear()
                checkAnswered = reply.checkAnswered
                hostDistressed = reply.hostDistressed
                distressKind = reply.distressKind
                crisisStep = reply.crisisStep
                crisisQuestion = reply.crisisQuestion
                // Een mislukte herplanning breekt het antwoord niet af.
                reply.askAgainAt?.let { at -> runCatching { AskAgainLater.schedule(app, sessionTriggerIds.firstOrNull(), at) } }
                if (crisis == null && CrisisMode.startsCrisis(userText, reply.hostDistressed, reply.distressKind)) {
                    beginCrisis(app)
                    // If the voice message index cannot be read, the crisis still starts and notes
                    // the text with an empty list.
                    crisis?.noteHostText(userText, runCatching { VoiceMessageCache.index(app) }.getOrDefault(emptyList()))
                }
                crisis?.noteDistressKind(reply.distressKind)
                // Fouten bij het uitvoeren van de acties breken het antwoord niet af.
                runCatching {
                    val player = recordingPlayer
                    // An explicitly set alertCancel takes precedence; only without one does this
                    // flow listen for a cancellation itself.
                    val cancel: suspend () -> Boolean = alertCancel ?: { heardCancelWithin(app) }
                    // Without a recording player, the overload without one is called, so that
                    // argument is left out.
                    if (player != null) {
                        ReplyActions.apply(app, reply, say, afterSpeech, player, cancel, crisis, userText, unconfirmedUrgent)
                    } else {
                        ReplyActions.apply(
                            app, reply, say, afterSpeech,
                            awaitAlertCancel = cancel,
                            crisis = crisis,
                            hostText = userText,
                            unconfirmedUrgent = unconfirmedUrgent,
                        )
                    }
                }
                // Eerst de maaltijdwoorden toetsen, daarna pas het dagdeel.
                if (!MealWordGuard.conflicts(triggerQuestion, reply.text)) {
                                        // The hour comes from the device's local clock, 0 to 23,
                                        // and is checked against the question, the host's answer
                                        // and the reply.
                                        if (DaypartGuard.conflicts(LocalTime.now().hour, triggerQuestion, userText, reply.text)) {
                        // Only the first 120 characters of the replaced reply are logged.
                        Log.w("ProactiveVoiceAnswerFlow", "dagdeel in antwoord past niet bij het uur, vervangen: '${reply.text.take(120)}'")
                                                app.getString(R.string.proactive_daypart_reply_fallback)
                    } else reply.text
                } else {
                    Log.w("ProactiveVoiceAnswerFlow", "maaltijd in antwoord botst met de vraag, vervangen: '${reply.text.take(120)}'")
                    app.getString(R.string.proactive_meal_reply_fallback)
                }
            }.onFailure { error ->
                Log.e("ProactiveVoiceAnswerFlow", "askCompanion failed for userText='$userText'", error)
            }.getOrDefault(
                HostLanguage.pick(
                    nl = "Sorry, dat kon ik nu niet goed verwerken.",
                    en = "Sorry, I could not process that properly just now.",
                )
            )
            if (hostDistressed) distressHeard = true
            // This runs even when the engine call failed; then hostDistressed is false and
            // distressKind is null, so only the host's own words can start a crisis here.
            if (CrisisMode.startsCrisis(userText, hostDistressed, distressKind)) beginCrisis(app)
            crisis?.noteDistressKind(distressKind)

            // In crisismodus wordt het antwoord aangevuld met de crisisvraag.
            val session = crisis
            val spoken = if (session != null) CrisisMode.completeReply(text, crisisQuestion) else text
            session?.noteReply(spoken, null, crisisQuestion)

            // answered stays null when the engine fails, or when the reply leaves checkAnswered
            // null.
            return CheckReply(
                text = spoken,
                checkAnswered = checkAnswered,
                hostDistressed = hostDistressed,
                distressKind = distressKind,
                crisisStep = crisisStep,
            )
        }

    private data class CheckReply(
        val text: String,
        val checkAnswered: Boolean?,
        val hostDistressed: Boolean = false,
        val distressKind: String? = null,
        val crisisStep: String? = null,
    )

    private fun escalateUnconfirmedUrgent(
        context: Context,
        trigger: TriggerCandidate,
        text: String,
    ) = escalateUnconfirmedUrgent(
        context = context,
        checkId = trigger.id,
        source = trigger.sourceType,
        question = trigger.spokenMessage,
        text = text,
    )

    /**
     * Escaleert een urgente check waarop geantwoord werd zonder herkende stem.
     * Dezelfde tekst voor dezelfde check wordt maar één keer geëscaleerd.
     */
    private fun escalateUnconfirmedUrgent(
        context: Context,
        checkId: String,
        source: TriggerSourceType?,
        question: String,
        text: String,
    ) {
        /**
         * Blank text is never escalated, and repeating the same text for the same check does not
         * post again while this object lives.
         */
        if (text.isBlank() || !unconfirmedDedupe.shouldEscalate(checkId, text)) return
        /**
         * With no source type the subject falls back to CONVERSATION.
         */
        val subject = source?.let { UnconfirmedUrgent.escalationFor(it).subject }
            ?: "CONVERSATION"
        /**
         * A failed journal write is swallowed so the escalation still proceeds.
         */
        runCatching {
            DeliveryJournal.record(
                context,
                checkId,
                "noodzin zonder herkende stem: escalatie, check blijft open",
            )
        }
        val appContext = context.applicationContext
        /**
         * Without a household id nothing is posted, though the journal entry above is already
         * written.
         */
        val homeId = HouseholdSession.householdId(appContext) ?: return
        /**
         * The time is taken before launching, so firedAtMs marks when the answer arrived, not when
         * the request ran.
         */
        val nowMs = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            // Fire-and-forget: a failed post is dropped without retry.
            runCatching {
                com.pritevo.app.proactive.escalateUnconfirmedUrgent(
                    householdId = homeId,
                    checkId = checkId,
                    subject = subject,
                    question = question,
                    text = text,
                    now = nowMs,
                    app = appContext,
                )
            }
        }
    }

    private fun postProactiveCheckResultAsync(
        context: Context,
        trigger: TriggerCandidate,
        transcript: String,
        companionReply: String,
    ) {
        val appContext = context.applicationContext
        val homeId = HouseholdSession.householdId(appContext) ?: return
        val checkType = trigger.sourceType.name
        val triggerId = trigger.sourceReferenceId
        val question = trigger.spokenMessage
        val nowMs = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(appContext) }).postProactiveCheckResult(
                    householdId = homeId,
                    triggerId = trigger.id,
                    checkType = checkType,
                    subject = triggerId,
                    question = question,
                    transcript = transcript,
                    companionReply = companionReply,
                    timestamp = nowMs,
                )
            }
        }
    }

    // Haalt alleen de melding weg; de stemladder van deze trigger blijft lopen.
    private fun cancelNotificationKeepingLadder(context: Context, trigger: TriggerCandidate) {
        val nm = NotificationManagerCompat.from(context)
        // The notification id is the hash of the trigger id, the same one cancelNotification uses.
        nm.cancel(trigger.id.hashCode())
    }

    private fun cancelNotification(context: Context, trigger: TriggerCandidate) {
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(trigger.id.hashCode())
        // Unlike cancelNotificationKeepingLadder, this also stops the voice ladder for the
        // trigger.
        ProactiveVoiceLadder.clear(context, trigger.id)
    }
}

/** Ends one listening turn by handing the microphone back, once. */
internal fun listenOnceNowOnDone(micClaim: Ref.ObjectRef<SingleOwnerArbiter.Releasable?>) {
    micClaim.element?.release()
    micClaim.element = null
}
