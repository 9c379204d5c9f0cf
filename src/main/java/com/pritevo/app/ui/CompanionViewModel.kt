package com.pritevo.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.BuildConfig
import com.pritevo.app.NareaApp
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaFormat
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.GreetingFollowUps
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.AgendaConfirmItem
import com.pritevo.app.companion.CloudCompanionEngine
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.CompanionTurn
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.companion.EmergencyDial
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.companion.GroceryConfirmationRequest
import com.pritevo.app.companion.HouseRulesDisplay
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.companion.PersonalityLearner
import com.pritevo.app.companion.ReplyActions
import com.pritevo.app.companion.RuleBasedCompanionEngine
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.grocery.GroceryAddResult
import com.pritevo.app.grocery.GroceryList
import com.pritevo.app.grocery.GroceryPhrasing
import com.pritevo.app.grocery.GroceryViewModel
import com.pritevo.app.grocery.addGroceryItems
import com.pritevo.app.grocery.removeGroceryItem
import com.pritevo.app.grocery.updateGroceryQuantity
import com.pritevo.app.grocery.displayLabel
import com.pritevo.app.health.DailySteps
import com.pritevo.app.health.StepSync
import com.pritevo.app.health.StepsCounter
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.medication.DoseCardItem
import com.pritevo.app.medication.DoseCards
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.IntakeLog
import com.pritevo.app.medication.IntakeResult
import com.pritevo.app.medication.IntakeUndoCoordinator
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationSchedule
import com.pritevo.app.medication.MedicationStartTimes
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.medication.MedicationTakenRecorder
import com.pritevo.app.medication.SpokenIntake
import com.pritevo.app.medication.syncAndScheduleMedications
import com.pritevo.app.memory.BlockRefs
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.ConversationBlockBuffer
import com.pritevo.app.memory.FamilyMemoryEdits
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.memory.MemoryEmbedder
import com.pritevo.app.memory.MemoryExtractSync
import com.pritevo.app.memory.MemoryQuestion
import com.pritevo.app.memory.MemoryQuestionPicker
import com.pritevo.app.memory.MemoryQuestionSession
import com.pritevo.app.memory.MemoryRetriever
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.memory.OnlineMemorySync
import com.pritevo.app.memory.PopupMemory
import com.pritevo.app.net.FeatureFlags
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.ActivitySuggestionScheduler
import com.pritevo.app.proactive.AgitationSignals
import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.ChatDeliveredChecks
import com.pritevo.app.proactive.ChatHandoff
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.CheckTopic
import com.pritevo.app.proactive.ComfortLadder
import com.pritevo.app.proactive.ComfortOfferTriggerSource
import com.pritevo.app.proactive.ConfirmationTrust
import com.pritevo.app.proactive.ConversationClosers
import com.pritevo.app.proactive.CrisisEnd
import com.pritevo.app.proactive.CrisisFollowUps
import com.pritevo.app.proactive.CrisisKind
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.CrisisSignal
import com.pritevo.app.proactive.CrisisStep
import com.pritevo.app.proactive.DayPlanner
import com.pritevo.app.proactive.DayStartPreferences
import com.pritevo.app.proactive.DeferredTriggerRecheckWorker
import com.pritevo.app.proactive.DomainOptOut
import com.pritevo.app.proactive.GuidedHelpSession
import com.pritevo.app.proactive.GuidedHelpStore
import com.pritevo.app.proactive.HostQuietWindows
import com.pritevo.app.proactive.InteractionState
import com.pritevo.app.proactive.InteractionTimeoutSweeper
import com.pritevo.app.proactive.MealReported
import com.pritevo.app.proactive.MorningCheckOwner
import com.pritevo.app.proactive.OptionResolution
import com.pritevo.app.proactive.PendingMorningWellnessCheckIn
import com.pritevo.app.proactive.PhoneBusy
import com.pritevo.app.proactive.PopupOnItsWay
import com.pritevo.app.proactive.PreferenceDrop
import com.pritevo.app.proactive.ProactiveFollowUp
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.ProactiveInteractionDao
import com.pritevo.app.proactive.ProactiveOverlayActivity
import com.pritevo.app.proactive.ProactiveResponseMatcher
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.ProactiveVoiceListenService
import com.pritevo.app.proactive.QuietGuard
import com.pritevo.app.proactive.QuietWindow
import com.pritevo.app.proactive.RestProposalMemory
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerCandidateDao
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.TurnGate
import com.pritevo.app.proactive.WellbeingCheckInTriggerSource
import com.pritevo.app.proactive.WellnessAlertSender
import com.pritevo.app.proactive.isPlausibleQuietWindow
import com.pritevo.app.profile.syncHostProfile
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.safety.EmergencyLocation
import com.pritevo.app.util.englishGreetingVariants
import com.pritevo.app.util.isOnline
import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.util.timeOfDayGreeting
import com.pritevo.app.util.timeOfDayPart
import com.pritevo.app.voice.CloudSpeechManager
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.ConversationVoiceGate
import com.pritevo.app.voice.EnrollmentMemory
import com.pritevo.app.voice.ForeignVoice
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.MicrophoneArbiter
import com.pritevo.app.voice.SingleOwnerArbiter
import com.pritevo.app.voice.SpeechVolume
import com.pritevo.app.voice.TextToSpeechManager
import com.pritevo.app.voice.TtsArbiter
import com.pritevo.app.voice.VoiceReminderService
import com.pritevo.app.voice.VoiceprintEncoder
import com.pritevo.app.voice.VoiceprintScoreLog
import com.pritevo.app.voice.VoskSpeechManager
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessageBrake
import com.pritevo.app.voicemessage.VoiceMessageCache
import com.pritevo.app.voicemessage.VoiceMessageMiss
import com.pritevo.app.voicemessage.VoiceMessageResolver
import com.pritevo.app.voicemessage.VoiceSituation
import com.pritevo.app.voicemessage.syncVoiceMessages
import com.pritevo.app.wellness.ActivityTracker
import com.pritevo.app.wellness.InactivityCheckManager
import com.pritevo.app.wellness.MorningDayFacts
import com.pritevo.app.wellness.MorningTips
import com.pritevo.app.wellness.MorningWakeScheduler
import com.pritevo.app.wellness.MorningWellnessManager
import com.pritevo.app.wellness.MorningWellnessReport
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives the companion conversation: the chat and its voice, the full-screen conversation, SOS,
 * medication cards, memory and the proactive check-ins that reach the chat.
 */
class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    @Volatile
    private var lastSpeakerScore: Float? = null
    @Volatile
    private var lastSpeakerVerified: Boolean? = null
    @Volatile
    internal var lastSpokenContainsQuestion = false
    /**
     * memoryContextProvider awaits this first and builds a context for lastUserTurnText only when
     * it is null.
     */
    private var pendingMemoryContext: Deferred<MemoryContext?>? = null

    internal val ctx = app
    /**
     * Shared by the agenda repository and the cloud engine's onScheduleReminder.
     */
    private val reminderScheduler = ReminderScheduler(app)
    private val repo = CommitmentBackedAgendaRepository(
        dao = NareaDatabase.get(app).commitmentDao(),
        scheduler = reminderScheduler,
        context = app
    )
    private val wellnessManager = MorningWellnessManager(app)
    private val stepsCounter = StepsCounter(app)
    private val personalityLearner = PersonalityLearner(app)

    internal val memoryEmbedder by lazy { MemoryEmbedder(app) }
    /**
     * Returns null when the embedder yields no vector. The embedder is lazy, so it is created on
     * the first embedding rather than at construction.
     */
    private val embedText: (String) -> List<Float>? =
        { q -> memoryEmbedder.embed(q)?.toList() }
    private val turnEmbeddingCache = hashMapOf<String, FloatArray>()
    internal val memoryRetriever = MemoryRetriever(
        NareaDatabase.get(app).canonicalMemoryDao(),
        NareaDatabase.get(app).personDao(),
        NareaDatabase.get(app).commitmentDao(),
        embedder = embedText
    )

    private val memoryApi = NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(ctx) })
    private val onlineMemorySync = OnlineMemorySync(
        canonicalDao = NareaDatabase.get(app).canonicalMemoryDao(),
        syncStateDao = NareaDatabase.get(app).onlineSyncStateDao(),
        api = memoryApi
    )

    private var lastUserTurnText = ""
    /**
     * Read once when the ViewModel is built, so later age band changes reach memory lookups only
     * in a new instance.
     */
    internal val cachedAgeBand = personalityLearner.ageBand()?.takeIf { it.isNotBlank() } ?: "Not Provided"

    private val memoryStore = MemoryStore(
        canonicalDao = NareaDatabase.get(app).canonicalMemoryDao(),
        candidateDao = NareaDatabase.get(app).memoryCandidateDao(),
        personDao = NareaDatabase.get(app).personDao(),
        auditDao = NareaDatabase.get(app).memoryAuditDao(),
        syncStateDao = NareaDatabase.get(app).onlineSyncStateDao(),
        hostName = { Profile.name(ctx) },
        embedder = embedText,
    )
    private val conversationBlockBuffer = ConversationBlockBuffer()
    private val memoryExtractSync = MemoryExtractSync(
        buffer = conversationBlockBuffer,
        store = memoryStore,
        onlineSync = onlineMemorySync,
        deviceToken = { HouseholdSession.deviceToken(ctx) }
    )
    /**
     * A new random reference for each ViewModel instance.
     */
    private var memoryConversationRef = UUID.randomUUID().toString()
    private val memoryBlockText = StringBuilder()

    /**
     * Each turn goes to the cloud engine when isOnline reports a connection, else to the
     * rule-based one. Reminders from the cloud engine get an id built only from their time, so two
     * at the same millisecond share one id. Inside memoryContextProvider the local ctx is the
     * memory context and shadows the application field.
     */
    internal val engine = HybridCompanionEngine(
        cloud = CloudCompanionEngine(
            nameProvider = {
                Profile.name(app).takeIf { it.isNotBlank() }
            },
            agenda = repo,
            householdIdProvider = { HouseholdSession.householdId(ctx) },
            userIdProvider = { HouseholdSession.memberId(ctx) },
            context = app,
            onAlarmScheduled = { title, scheduledAtUtcMillis, isAlarm ->
                reminderScheduler.schedule(
                    AgendaItem(
                        id = "alarm_$scheduledAtUtcMillis",
                        title = title,
                        whenEpochMillis = scheduledAtUtcMillis,
                    ),
                    isAlarm,
                    true
                )
            },
            // Prefer the prefetched context; otherwise build one for the last user turn.
            memoryContextProvider = {
                val t0 = System.currentTimeMillis()
                val ctx = pendingMemoryContext?.await()
                    ?: memoryRetriever.buildContext(lastUserTurnText, cachedAgeBand)
                val ms = System.currentTimeMillis() - t0
                println("MemoryTiming: memoryContextProvider took ${ms}ms")
                ctx
            },
            medicationsProvider = {
                try {
                    // A database failure yields no medications rather than failing the reply being
                    // built.
                    NareaDatabase.get(app).healthDao().getActiveMedications()
                } catch (e: Throwable) {
                    emptyList()
                }
            }
        ),
        local = RuleBasedCompanionEngine(repo, personalityLearner),
        isOnline = { isOnline(app) }
    )
    private val api = NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(ctx) })
    /**
     * Speaking changes are posted to Main so the Compose state is written on the main thread.
     */
    internal val tts = CloudTtsManager(
        ctx,
        TextToSpeechManager(
            ctx,
            warmup = (app as? NareaApp)?.ttsWarmup,
        ),
        onSpeakingChanged = { s ->
            viewModelScope.launch(Dispatchers.Main) { speaking = s }
        },
    )

    /**
     * Any Throwable while building the encoder, Errors included, leaves this null instead of
     * failing construction of the ViewModel.
     */
    private val vpEncoder: VoiceprintEncoder? =
        try { VoiceprintEncoder(app) } catch (e: Throwable) { null }
    /**
     * Read once at construction, so a voiceprint enrolled later is used only by a new ViewModel.
     */
    private val enrolledVp: FloatArray? = Profile.voiceprint(app)

    // Cloud recognition when online, on-device Vosk otherwise.
    internal val speech = HybridSpeechManager(
        CloudSpeechManager(
            ::onSpeechListeningChanged,
            { msg -> handleVoiceFailure(msg) },
            onLevel = { level -> micLevel = level },
            enrolledVoiceprint = enrolledVp,
            voiceprintEncoder = vpEncoder,
            onSpeakerVerified = { verified -> lastSpeakerVerified = verified },
            onSpeakerScore = { score -> lastSpeakerScore = score },
            appContext = app,
        ),
        lazy {
            // Lazy, so the Vosk recognizer is built only the first time offline recognition is
            // needed.
            VoskSpeechManager(
                app,
                ::onSpeechListeningChanged,
                { msg -> handleVoiceFailure(msg) }
            )
        },
        { isOnline(app) }
    )



    val messages = mutableStateListOf<ChatMessage>()
    var listening by mutableStateOf(false); private set
    var speaking by mutableStateOf(false); internal set
    // Elenita is reasoning before the reply arrives.
    var thinking by mutableStateOf(false); internal set

    private var lastReportedStatus: VoiceFlowStatus? = null

    // Estado de voz visible; null = en reposo.
    val voiceStatus: VoiceFlowStatus?
        get() = when {
            // When several flags are true, listening wins over thinking, and thinking wins over
            // speaking.
            listening -> VoiceFlowStatus.LISTENING
            thinking -> VoiceFlowStatus.THINKING
            speaking -> VoiceFlowStatus.SPEAKING
            else -> null
        }

    // Registra el estado de voz sólo cuando cambia.
    fun reportVoiceStatus() {
        val now = voiceStatus
        // lastReportedStatus starts at null, so the initial idle state is never logged. Only the
        // first real change is logged.
        if (now == lastReportedStatus) return
        lastReportedStatus = now
        Log.i("CompanionViewModel", "status -> ${now?.name ?: "IDLE"}")
    }

    // SOS flow state.
    var sosState by mutableStateOf(SosState.Idle)
    var sosCountdown by mutableStateOf(0)
        private set
    var showWelcomeBackAnimation by mutableStateOf(false)
        private set
    private var pendingWelcomeBackGreeting: (() -> Unit)? = null
    fun consumeWelcomeBackAnimation() {
        showWelcomeBackAnimation = false
        // Disparar el saludo pendiente ahora que la animación terminó.
        pendingWelcomeBackGreeting?.invoke()
        // This is cleared after invoking, so the pending greeting fires at most once per
        // animation.
        pendingWelcomeBackGreeting = null
    }
    var interviewStep by mutableStateOf<InterviewStep?>(null)
        private set

    var todaysMedications by mutableStateOf<List<Medication>>(emptyList())
        private set
    var takenMedications by mutableStateOf<List<Medication>>(emptyList())
        private set
    // Tarjetas de dosis de hoy.
    var todaysDoses by mutableStateOf<List<DoseCardItem>>(emptyList())
        private set
    var adherencePercentage by mutableStateOf(0)
        private set
    // Dosis marcadas como tomadas que aún esperan confirmación.
    var pendingIntakeIds by mutableStateOf<Set<DoseKey>>(emptySet())
        internal set

    private val intakeUndo: IntakeUndoCoordinator<DoseKey> get() = IntakeUndoCoordinator.get(ctx)
    var todaysSteps by mutableStateOf<DailySteps?>(null)
        private set

    // Diálogo de confirmación de borrado del historial.
    var showClearChatDialog by mutableStateOf(false)
        private set

    var inactivityCheckActive by mutableStateOf(false)
        private set

    // Franja horaria actual y su etiqueta.
    var currentTimeSlot by mutableStateOf(TimeSlot.current())
        private set
    /**
     * Empty when TimeSlot.current() returns no slot.
     */
    var currentSlotLabel by mutableStateOf(currentTimeSlot?.let { str(it.labelRes) } ?: "")
        private set

    var showCongratulations by mutableStateOf(false)
        internal set

    var featureFlags by mutableStateOf(FeatureFlags())
        private set

    // URL pendiente de abrir; consumeUrl() la limpia. null = no hay nada pendiente.
    var urlToOpen by mutableStateOf<String?>(null)
        private set
    fun consumeUrl() { urlToOpen = null }

    // Estado de la conversación de voz full-screen
    var showConversationScreen by mutableStateOf(false)
        private set
    var conversationState by mutableStateOf(ConversationState.IDLE)
        internal set

    // Id de generación de la reply en curso; una reply con otro id ya no vale.
    internal val generationId = AtomicInteger(0)
    var responseAllowed by mutableStateOf(true)
        private set
    internal fun finishResponse(gen: Int) {
        // A reply whose generation no longer matches the counter changes no state. It leaves
        // responseAllowed and conversationState untouched.
        if (generationId.get() != gen) return // reply de otra generación: se ignora
        responseAllowed = true
        // Si seguía pensando, vuelve a escuchar.
        if (conversationState == ConversationState.THINKING) {
            conversationState = ConversationState.LISTENING
            startConversationListening()
        }
    }

    var micLevel by mutableStateOf(0f)
        private set

    // Propuesta de compra pendiente de confirmación.
    var groceryPendingConfirmation by mutableStateOf<GroceryConfirmationRequest?>(null)
        private set

    @Volatile internal var crisis: CrisisSession? = null
    @Volatile internal var recordingsPending = 0

    private var crisisWatch: Job? = null
    private val inactivityHandler = Handler(android.os.Looper.getMainLooper())
    private val prefs = app.getSharedPreferences("companion_session", android.content.Context.MODE_PRIVATE)
    private val bargeInEpoch = BargeInEpoch()

    private var conversationTranscript = ""
    /** The current microphone claim, released when listening stops. */
    private var micClaim: SingleOwnerArbiter.Releasable? = null
    private var crisisOngoingJob: Job? = null

    /** The most recently classified concern situation and when it was recorded. */
    @Volatile
    private var lastConcernSituation: Pair<String, Long>? = null

    /** The recorded comfort message currently offered to the person. */
    private var pendingComfortOffer: VoiceMessage? = null

    // Set to true when a cancel phrase is heard during the SOS countdown.
    private var sosCancelled = false

    @Volatile
    internal var suppressAutoListen = false

    private var congratulationsShownToday = false
    private var congratsDismissJob: Job? = null
    private var healthDataJob: Job? = null
    private var hasResumedOnce = false

    private var lastMorningGreeting: String? = null
    private var lastBuildGreeting: String? = null
    /**
     * Zero means no chat handoff has happened yet.
     */
    @Volatile private var chatHandoffAt: Long = 0L
    private var guidedHelpOpenedFor: String? = null
    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null
    @Volatile private var proactiveHandoffActive: Boolean = false

    private var pendingMemoryQuestion: MemoryQuestion? = null
    @Volatile private var conversationTurnUnconfirmedUrgent = false
    private var conversationSilenceJob: Job? = null
    private var conversationMicLevelJob: Job? = null
    internal var conversationSilentListens = 0
    private var conversationRejectedInARow = 0

    private var chattyTurns = 0
    private var conversationSwitchDeclined = false
    private var conversationSwitchProposed = false
    private var pendingAgendaConfirmItem: AgendaConfirmItem? = null
    private var pendingGroceryConfirmItems: List<StructuredGroceryItem>? = null
    private var pendingMemoryId: String? = null
    private var activeSendJob: Job? = null
    private var inactivityTimeoutRunnable: Runnable? = null

    // Volgt de openstaande inname (ongedaan-maken-venster); wordt één keer gestart en blijft lopen.
    private var intakePendingWatch: Job? = null

    // chatLoggedUpTo は、会話ログへ記録済みの最新のメッセージ時刻。
    // saveMessages() はこれより新しい行だけをログへ足し、この値は下げない。
    private var chatLoggedUpTo: Long = 0L

    init {
        viewModelScope.launch {
            // Each dose closed elsewhere reloads the health data, so the cards reflect the change.
            MedicationTakenElsewhere.closed.collect(DoseKeyCollector(this@CompanionViewModel))
        }
        // The lambda is evaluated on each call, so callers see the current turn state. confirmBusy
        // is true while responseAllowed is false.
        ChatVisibility.turnState = {
            TurnGate.ChatTurn(
                responseInFlight = !responseAllowed,
                micOpen = listening,
                awaitingHostAnswer = lastSpokenContainsQuestion
            )
        }
        // The lambda returns true as soon as TurnGate allows an interruption, but ingestMessage
        // runs later on Main, so true means accepted, not yet shown. When it returns false nothing
        // is ingested here.
        ChatVisibility.injectMessage = { text, spoken, sourceType, contextJson ->
            val handled = if (
                TurnGate.mayInterrupt(
                    !responseAllowed,
                    listening,
                    TtsArbiter.isSpeaking(),
                    lastSpokenContainsQuestion,
                    TurnGate.lastHostTurnAt()
                )
            ) {
                viewModelScope.launch(Dispatchers.Main) {
                    ingestMessage(text, spoken, sourceType, contextJson)
                }
                true
            } else false
            handled
        }

        onlineMemorySync.schedule(app)
        com.pritevo.app.memory.MemoryRetentionWorker.schedule(app)
        com.pritevo.app.memory.MemoryCleanupWorker.schedule(app)
        com.pritevo.app.reminder.ReminderStatsWorker.schedule(app)
        com.pritevo.app.memory.JournalSyncWorker.schedule(app)
        com.pritevo.app.wellness.ActivitySyncWorker.schedule(app)
        // Called before the startup coroutine below, which uses messages.isEmpty() to detect a
        // first message.
        loadSavedMessages()
        syncMedications()
        // The family's recorded messages, cached so they play offline too.
        viewModelScope.launch { runCatching { syncVoiceMessages(app) } }

        viewModelScope.launch {
            // After a return from an external activity both the proactive check and the greeting
            // are skipped. A waiting chat handoff also replaces the greeting, and greetOnStartup
            // runs only when checkNewDay reports no new day. Guided help is checked in every case.
            val returnedFromActivity = ExternalActivityGuard.isExpectingReturn()
            if (!returnedFromActivity) {
                checkPendingProactiveInteractionsAsync()
            }
            if (!applyChatHandoffIfWaiting() && !returnedFromActivity) {
                val isFirstMessage = messages.isEmpty()
                val isNewDay = checkNewDay(isFirstMessage)
                if (!isNewDay) greetOnStartup()
            }
            openGuidedHelpIfWaiting()
        }

        // Mirror the family circle into the local person store.
        viewModelScope.launch {
            // Without a household id there is no circle to mirror.
            val householdId = HouseholdSession.householdId(ctx) ?: return@launch
            val familyApi = FamilyApi()
                .apply { deviceToken = HouseholdSession.deviceToken(ctx) }
            // A failed fetch or a null result ends the sync without touching local persons.
            val circle = try {
                familyApi.circle(householdId)
            } catch (e: Throwable) { null } ?: return@launch
            try {
                val db = NareaDatabase.get(ctx)
                // This uses a separate MemoryStore built without the embed and member-id providers
                // given to memoryStore above.
                com.pritevo.app.memory.CircleToPersonSync.sync(
                    db.personDao(),
                    circle.members,
                    store = com.pritevo.app.memory.MemoryStore(
                        db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
                        db.memoryAuditDao(),
                        syncStateDao = db.onlineSyncStateDao(), hostName = { com.pritevo.app.data.Profile.name(ctx) }
                    ),
                    selfMemberId = HouseholdSession.memberId(ctx)
                )
            } catch (e: Throwable) {
                // Best effort; a failed sync is retried on the next start.
            }
        }

        // Register proactive triggers for open non-appointment commitments.
        viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            val open = db.commitmentDao().openOnes()
            // Appointments are left out, and commitments for which candidateFor returns null are
            // skipped.
            open.filter { it.kind != CommitmentKind.APPOINTMENT }.forEach { c ->
                val candidate = com.pritevo.app.proactive.CommitmentTriggerSource.candidateFor(c) ?: return@forEach
                // Looking up by source type, reference id and scheduled time keeps a restart from
                // inserting and scheduling the same trigger twice. Candidates from this source
                // must carry a sourceReferenceId, since the !! throws otherwise.
                if (db.triggerCandidateDao().findBySource(candidate.sourceType, candidate.sourceReferenceId!!, candidate.scheduledAt) == null) {
                    db.triggerCandidateDao().upsert(candidate)
                    com.pritevo.app.proactive.TriggerScheduler(ctx).schedule(candidate)
                }
            }
            // Runs once after the loop, even when there are no open commitments.
            com.pritevo.app.proactive.TriggerScheduler(ctx).scheduleDeferredRecheck()
        }

        fetchFeatureFlags()

        wellnessManager.start()
        scheduleMorningWake()
        syncHostProfileData()

        stepsCounter.start()
        // Sync the step count every 15 minutes.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                kotlinx.coroutines.delay(15 * 60 * 1000L)
                syncStepsNow()
            }
        }

        viewModelScope.launch {
            InactivityCheckManager.checkPending.collect(InactivityPendingCollector(this@CompanionViewModel))
        }

        viewModelScope.launch {
            val shield = com.pritevo.app.shield.ShieldChatEvents
            // Only lines that claimForDisplay accepts are added, and live events below pass the
            // same check. Drained lines are added directly and saved once after the loop.
            for (line in shield.drain(ctx)) {
                if (shield.claimForDisplay(line)) messages.add(ChatMessage(false, line))
            }
            saveMessages()
        }
        viewModelScope.launch {
            com.pritevo.app.shield.ShieldChatEvents.events.collect(WarningCollector(this@CompanionViewModel))
        }

        viewModelScope.launch {
            com.pritevo.app.push.ParentPushEvents.sosSeen.collect(SosSeenCollector(this@CompanionViewModel))
        }
    }

    /**
     * Property initializers and init blocks run in source order, so this set and sleepQuestionIds
     * below are assigned only after the init block has finished. Code reached synchronously from
     * init must not read them.
     */
    private val SOS_EXACT_PHRASES = setOf("sos", "noodgeval", "help me")

    private val sleepQuestionIds = listOf(
        R.string.companion_sleep_question_1,
        R.string.companion_sleep_question_2,
        R.string.companion_sleep_question_3,
        R.string.companion_sleep_question_4,
        R.string.companion_sleep_question_5,
        R.string.companion_sleep_question_6,
        R.string.companion_sleep_question_7,
    )


    /**
     * Vigila el silencio de la sesión de crisis: tras 23 s, y en cuanto el sistema queda quieto
     * (sin pensar, hablar, SOS ni grabaciones pendientes), llama a [onCrisisSilence].
     */
    internal fun armCrisisWatch() {
        val session = crisis ?: return
        // Only one watcher runs at a time. Re-arming restarts the full 23 s wait instead of adding
        // a second timer.
        crisisWatch?.cancel()
        crisisWatch = viewModelScope.launch {
            // The 23 s delay runs once per arming. After it, the loop polls every 2 s, so
            // escalation happens at the first poll after the system goes idle. For example, if
            // speaking ends at 30 s, the checks at 29 s and 31 s give onCrisisSilence at about 31
            // s.
            delay(23_000L)
            // Espera al sistema quieto; después, si la sesión sigue siendo la misma, escala.
            while (crisis === session &&
                (thinking || speaking || sosState != SosState.Idle || recordingsPending > 0)) {
                delay(2_000L)
            }
            if (crisis !== session) return@launch
            onCrisisSilence()
        }
    }

    /** El silencio en crisis se agotó. La decisión la toma [CrisisSession.onSilence]; éste es sólo
     *  el pegamento. */
    private fun onCrisisSilence() {
        val session = crisis ?: return
        // The watch is stopped before the step is applied, so a watcher armed earlier cannot fire
        // a second silence for the same session.
        crisisWatch?.cancel()
        val step = session.onSilence(System.currentTimeMillis())
        applyCrisisStep(step)
        // Only Listen re-arms. Any other step leaves the session with no silence watcher.
        if (step == CrisisStep.Listen) armCrisisWatch()   // sigue escuchando: vuelve a vigilar
    }

    /** Arranca el contador de avisar a la familia. Su resultado lleva el control de la crisis:
     *  enviado -> cierra con FAMILY; no emparejada -> cierra con SILENCE; otro -> vuelve a escuchar. */
    private fun startCrisisFamilyAlert() {
        val session = crisis ?: return
        viewModelScope.launch {
            val reason = CrisisMode.familyAlertReason(session.kind)
            when (sendAlertWithCountdown(reason)) {
                FamilyAlert.Outcome.SENT -> endCrisis(CrisisEnd.FAMILY)
                FamilyAlert.Outcome.NOT_PAIRED -> endCrisis(CrisisEnd.SILENCE)
                else -> if (crisis === session) {
                    // Aviso no enviado: la sesión sigue y se reabre el micro.
                    session.resumeAfterCancelledAlert(System.currentTimeMillis())
                    reopenCrisisMic()
                }
            }
        }
    }

    // Fallo de voz: en crisis no se dice y cuenta como silencio; durante un SOS se descarta;
    // si no, se dice por voz o se añade al chat.
    private fun handleVoiceFailure(text: String) {
        // An SOS in progress takes precedence over the crisis branch. A failure during SOS is
        // dropped rather than counted as silence.
        if (crisis != null && sosState !in SOS_IN_PROGRESS) {
            Log.i("CompanionVM", "voice failure in crisis not spoken: $text")
            if (showConversationScreen) conversationState = ConversationState.IDLE
            // This is posted as a new coroutine on Main rather than called inline, so the crisis
            // step runs on the main dispatcher.
            viewModelScope.launch(Dispatchers.Main) { onCrisisSilence() }
            return
        }
        // SOS en curso -> no se habla.
        if (sosState in SOS_IN_PROGRESS) {
            Log.i("CompanionVM", "voice failure during SOS not spoken: $text")
            return
        }
        if (showConversationScreen) {
            // Voz: vuelve a IDLE y dice el error.
            conversationState = ConversationState.IDLE
            viewModelScope.launch { tts.speak(text) }
        } else {
            // Texto: añade el mensaje de error al chat y lo dice.
            addAndSpeak(text)
        }
    }

    /** Plain string-resource lookup, formatting with [args] when any are given. */
    internal fun str(id: Int, vararg args: Any): String =
        if (args.isEmpty()) getApplication<Application>().getString(id)
        else getApplication<Application>().getString(id, *args)


    internal fun embeddingOfTurnText(text: String): FloatArray? {
        // A text whose embedding fails is not cached, so the next call for the same text tries to
        // embed it again.
        turnEmbeddingCache[text]?.let { return it }
        val vector = memoryEmbedder.embed(text) ?: return null
        turnEmbeddingCache[text] = vector
        return vector
    }

    // === memory pool: finished turns are collected into text blocks in the
    // conversation block buffer and synced for memory extraction in the background.


    /**
     * Record one finished turn in the open block and in the buffer; once the
     * open block reaches 6000 chars it is flushed and a new block begins.
     */
    private fun recordTurnForMemory(userText: String, assistantText: String) {
        memoryBlockText.append("Gebruiker: $userText\nNarea: $assistantText\n")
        // The whole open block so far is passed each turn, not only the newest turn, always under
        // the current ref.
        conversationBlockBuffer.append(memoryConversationRef, memoryBlockText.toString())
        // The length is checked after appending, so a sealed block can run past 6000 chars by up
        // to one turn.
        if (memoryBlockText.length >= MEMORY_BLOCK_SAFETY_CAP_CHARS) flushMemoryBlock()
    }

    /** Seal the current block, start a new one and sync pending memory. */
    private fun flushMemoryBlock() {
        if (memoryBlockText.isNotEmpty()) {
            // The sealed text must be appended before the ref changes, or it would land under the
            // new block's ref.
            conversationBlockBuffer.append(memoryConversationRef, memoryBlockText.toString())
        }
        memoryConversationRef = UUID.randomUUID().toString()
        memoryBlockText.clear()
        syncPendingMemory()
    }

    /**
     * Move pending enrollment and popup captures into the block buffer, then sync
     * pending blocks for extraction, all in the background. Each step's failure
     * is ignored.
     */
    fun syncPendingMemory() {
        // Captured before launching, so a flush that changes the ref while this job is queued does
        // not change which ref this sync uses.
        val activeRef = memoryConversationRef
        viewModelScope.launch(Dispatchers.IO) {
            // Each step has its own runCatching, so a failing capture does not skip the later
            // steps or the sync.
            runCatching { EnrollmentMemory.takeBlock(ctx)?.let { conversationBlockBuffer.append(BlockRefs.enrollment(it), it) } }
            runCatching { PopupMemory.takeBlock(ctx)?.let { conversationBlockBuffer.append(BlockRefs.popup(it), it) } }
            runCatching { memoryExtractSync.syncPending(activeRef) }
        }
    }


    private fun claimMic() {
        // The callback stops recognition when the mic is taken from this owner.
        micClaim = MicrophoneArbiter.claim("CompanionViewModel") { speech.stop() }
    }

    private fun claimMicUnlessSpeaking(): Boolean {
        val claim = MicrophoneArbiter.claimUnlessSpeaking("CompanionViewModel") { speech.stop() }
        // When Narea is speaking, no claim is made and any existing micClaim is left as it is.
        return if (claim == null) {
            Log.i("CompanionVM", "mic not opened: Narea is still speaking")
            false
        } else {
            micClaim = claim
            true
        }
    }

    /** Follows the speech manager's listening state. */
    internal fun onSpeechListeningChanged(listening: Boolean) {
        this.listening = listening
        if (listening) {
            // A new utterance: speaker verification starts over.
            lastSpeakerVerified = null
            lastSpeakerScore = null
        }
        if (!listening) {
            // Cleared after release so a second stop event does not release the same claim twice.
            micClaim?.release()
            micClaim = null
        }
    }


    /** No-speech timeout while in crisis mode; null outside crisis. */
    private fun crisisNoSpeechMs(): Long? = if (crisis != null) 20_000L else null

    /** Start crisis mode NOW, if it isn't running yet, and stamp it. */
    internal fun beginCrisis(kind: CrisisKind = CrisisKind.PANIC) {
        // A second trigger keeps the running session and its caseId.
        if (crisis != null) return
        val session = CrisisSession(
            id = UUID.randomUUID().toString().take(8),
            startedAt = System.currentTimeMillis(),
            kind = kind,
        )
        crisis = session
        crisisOngoingJob?.cancel()
        // The job compares by identity, so it stops once this session is cleared or replaced by
        // another one.
        crisisOngoingJob = CrisisSignal.scheduleOngoing(ctx, session) { crisis === session }
        engine.setConversationMode(true)
        runCatching { DecisionLog.record(ctx, CrisisMode.logStarted()) }
    }

    /** Leave crisis mode and write the wrap-up. No-op if not in crisis. */
    private fun endCrisis(how: CrisisEnd) {
        val session = crisis ?: return
        // Cleared first, so the ongoing job's check and any later crisis check see crisis mode as
        // over before the wrap-up runs.
        crisis = null
        crisisWatch?.cancel()
        crisisOngoingJob?.cancel()
        crisisOngoingJob = null
        // Conversation mode stays on while the conversation screen is shown.
        if (!showConversationScreen) engine.setConversationMode(false)
        viewModelScope.launch(Dispatchers.IO) {
            CrisisFollowUps.wrapUp(ctx, session, how)
        }
    }

    /**
     * Every model reply passes through here. While not in crisis it can start
     * one; in crisis the reply is completed and noted on the session.
     */
    private fun noteCrisisReply(hostText: String, reply: CompanionReply): CompanionReply {
        if (crisis == null && CrisisMode.startsCrisis(hostText, reply.hostDistressed, reply.distressKind)) {
            beginCrisis()
            // The session did not exist when this text arrived, so the triggering text is handed
            // to it here.
            crisis?.noteHostText(
                hostText,
                runCatching { VoiceMessageCache.index(ctx) }.getOrDefault(emptyList()),
            )
        }
        // This runs for a crisis that just began as well as one already running.
        crisis?.noteDistressKind(reply.distressKind)
        val session = crisis ?: return reply
        // The line Narea speaks must always be a complete sentence.
        val text = CrisisMode.completeReply(reply.text, reply.crisisQuestion)
        session.noteReply(text, reply.crisisStep, reply.crisisQuestion)
        // The same reply object is returned when completion left the text unchanged; displayText
        // is completed only when text changed.
        if (text == reply.text) return reply
        return reply.copy(
            text = text,
            displayText = CrisisMode.completeReply(reply.displayText, reply.crisisQuestion),
        )
    }

    /**
     * Reopen the mic for the host's next answer while in crisis, then arm the
     * crisis watch.
     */
    private fun reopenCrisisMic() {
        if (crisis == null) return
        if (showConversationScreen) {
            // Listening is restarted also when the state says LISTENING but the recorder is not
            // running.
            if (conversationState != ConversationState.LISTENING || !speech.isRecording()) {
                conversationState = ConversationState.LISTENING
                startConversationListening()
            }
        } else if (!speech.isRecording()) {
            startListening()
        }
        // The watch is re-armed every time the mic is reopened for an answer.
        armCrisisWatch()
    }

    private fun handleCrisisTurn(text: String): Boolean {
        val session = crisis ?: return false
        // The host spoke, so the pending watch for this turn is no longer needed.
        crisisWatch?.cancel()

        val now = System.currentTimeMillis()
        val index = runCatching { VoiceMessageCache.index(ctx) }.getOrDefault(emptyList())
        val action = session.onHostTurn(text, now, index)
        // False hands the turn back to the model path, and no user message is recorded here.
        if (action == CrisisStep.AskModel) return false

        // The host answered, so a reply is allowed.
        responseAllowed = true
        messages.add(ChatMessage(fromUser = true, text = text))
        saveMessages()

        applyCrisisStep(action)
        return true
    }

    private fun applyCrisisStep(action: CrisisStep) {
        when (action) {
            CrisisStep.AskModel, CrisisStep.Listen -> reopenCrisisMic()
            is CrisisStep.Say -> speakCrisisLine(action.text)
            is CrisisStep.Close -> {
                // Capture before the session is cleared.
                val sessionForFollowUp = crisis
                // endCrisis clears crisis, which is why the session was read into a local first.
                endCrisis(action.how)
                // The follow-up depends on how the crisis ended.
                viewModelScope.launch {
                    com.pritevo.app.ui.applyCrisisStep(
                        sessionForFollowUp, this@CompanionViewModel, action
                    )
                }
            }
            CrisisStep.AlertFamily -> startCrisisFamilyAlert()
        }
    }

    /**
     * Speak one crisis line in the host's language and record it as a chat
     * message. Speaking runs in the background.
     */
    private fun speakCrisisLine(line: String) {
        // The session records the line before language conversion, while the chat and TTS get the
        // converted text.
        crisis?.noteSpokenLine(line)
        val spoken = CrisisMode.inHostLanguage(line)
        // Record the spoken line so the next turn can see what Narea said.
        messages.add(ChatMessage(fromUser = false, text = spoken))
        saveMessages()
        // Remember whether this line asks a question.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(spoken)
        // In conversation mode the screen is moved to SPEAKING before TTS starts.
        if (showConversationScreen) {
            responseAllowed = true
            conversationState = ConversationState.SPEAKING
        }
        viewModelScope.launch { tts.speak(spoken) }
    }

    /**
     * "He tomado la pastilla roja": resuelve el medicamento dicho entre las
     * dosis abiertas, marca la DOSIS y retira sus avisos pendientes.
     */
    internal suspend fun handleSpokenMedicationIntake(reply: CompanionReply) {
        val spokenName = reply.medicationTakenName ?: return
        // Without health consent nothing is read or recorded.
        if (!HealthConsent.allowsHealth(ctx)) return
        val db = NareaDatabase.get(ctx)
        val nowAt = LocalDateTime.now()
        val nowDay = nowAt.toLocalDate()

        // Del nombre dicho al medicamento concreto se decide en código,
        // solo entre los medicamentos con dosis abiertas.
        val active = runCatching { db.healthDao().getActiveMedications() }.getOrElse { emptyList() }
        val meds = active.map {
            DoseCards.Med(it.id, it.timeOfDay, MedicationStartTimes.startAt(ctx, it.id))
        }
        val (pending, upcoming) = runCatching {
            val todayLogs = logsOn(active, db, nowDay)
            val recentOpen = DoseCards.openDoses(meds, todayLogs, nowAt)
            // Próximas: las que se abren en los siguientes 30 min, sin pasar de hoy.
            val soon = nowAt.plusMinutes(30)
            // Keeps the window within today: at 23:45, 30 minutes ahead is 00:15 tomorrow, so the
            // horizon becomes 23:59 today.
            val horizon = if (soon.toLocalDate() != nowDay) nowDay.atTime(23, 59) else soon
            // Doses already open now are removed, so a dose is counted either as pending or as
            // upcoming, never both.
            val upcoming = DoseCards.openDoses(meds, todayLogs, horizon) - recentOpen.toSet()
            // Antes de las 03:00 cuentan también las tomas de ayer desde las
            // 17:00 que siguen abiertas.
            val pending = if (nowAt.hour < 3) {
                val yesterday = nowDay.minusDays(1)
                val yLogs = logsOn(active, db, yesterday)
                DoseCards.openDoses(meds, yLogs, yesterday.atTime(23, 59))
                    .filter { it.slot >= LocalTime.of(17, 0) }
            } else emptyList()
            Pair(pending + recentOpen, upcoming)
        }.getOrElse { Pair(emptyList(), emptyList()) }
        // Only medicines with an open or upcoming dose can be matched, so naming any other
        // medicine records nothing.
        val candidateIds = (pending + upcoming).map { it.medicationId }.toSet()
        val candidates = active.filter { it.id in candidateIds }
        val med = SpokenIntake.resolve(spokenName, candidates) ?: return
        val currentTime = nowAt.toLocalTime()
        val medPending = pending.filter { it.medicationId == med.id }
        val medUpcoming = upcoming.filter { it.medicationId == med.id }
        // Yesterday's late doses are left out, so the recap slot is the latest one still open
        // today.
        val recapSlot = medPending
            .filter { it.date == nowDay }
            .maxOfOrNull { it.slot }
            ?: MedicationSchedule.scheduledSlotFor(med.timeOfDay, currentTime)
        val takenAt = reply.medicationTakenTime
            ?.let { SpokenIntake.statedTime(it, recapSlot, currentTime) }
            ?: currentTime
        // Null when no time was spoken, so the dose is chosen without a stated slot.
        val stated = reply.medicationTakenTime
            ?.let { MedicationSchedule.scheduledSlotFor(med.timeOfDay, takenAt) }
        val dose = SpokenIntake.doseFor(medPending, medUpcoming, stated) ?: return
        // La toma se registra en código, con la hora indicada si la hay.
        MedicationTakenRecorder.recordDose(ctx, med.id, takenAt, dose.slot, dose.date)

        // The dose is already recorded, so a failure while withdrawing reminders is ignored.
        runCatching {
            val candidateDao = db.triggerCandidateDao()
            val candidates = candidateDao.findAllBySourceReference(
                TriggerSourceType.MEDICATION, med.id.toString()
            )
            for (candidate in candidates) {
                // Withdraw the pending reminder and its voice follow-up.
                NotificationManagerCompat.from(ctx).cancel(candidate.id.hashCode())
                ProactiveVoiceLadder.clear(ctx, candidate.id)
            }
        }

        withContext(Dispatchers.Main) { loadHealthData() }

        runCatching {
            val record = db.healthDao().getDailyAdherence(LocalDate.now())
            withContext(Dispatchers.Main) {
                adherencePercentage = record?.percentage ?: 0
            }
        }
    }

    /**
     * Logs with no taken time are dropped, so a medication with none maps to an empty list. With
     * duplicate ids, the last one wins.
     */
    private suspend fun logsOn(
        active: List<Medication>,
        db: NareaDatabase,
        day: LocalDate
    ): Map<Int, List<IntakeLog>> =
        active.associate { med ->
            med.id to db.healthDao().getTakenLogs(med.id, day).mapNotNull { r ->
                r.takenTime?.let { taken ->
                    IntakeLog(scheduled = r.scheduledTime, taken = taken)
                }
            }
        }

    /**
     * A wellbeing concern in [reply] feeds the agitation signal and may open a
     * wellbeing check-in episode. An explicit improvement closes the episode,
     * the comfort ladder and the agitation state; a declined check-in only
     * closes the episode.
     */
    suspend fun handleWellbeingConcern(reply: CompanionReply) {
        if (reply.wellbeingImproved) {
            cancelOpenWellbeingEpisode()
            // The user said they're okay: stand the comfort ladder down too.
            cancelOpenComfortLadder()
            AgitationSignals.clear(ctx)
            lastConcernSituation = null
            EmergencyLocation.stopUpdates()
            return
        }
        // Checked after improvement, so a reply that both improves and declines takes the
        // improvement path.
        if (reply.wellbeingCheckinDeclined) {
            // Opt-out: close the episode without a new signal and without
            // arming the agitation route.
            cancelOpenWellbeingEpisode()
            return
        }
        val topic = reply.wellbeingConcernType ?: return
        // The agitation signal below is recorded even when the topic cannot be classified; only
        // the remembered situation is skipped.
        VoiceSituation.classify(topic)?.let { situation ->
            // Remember the classified situation together with when it was seen.
            lastConcernSituation = situation to System.currentTimeMillis()
        }
        AgitationSignals.record(ctx)

        // Pending check-ins decide whether a new episode starts; a failed
        // lookup counts as none.
        val open = runCatching {
            NareaDatabase.get(ctx).triggerCandidateDao()
                .pendingBySourceType(TriggerSourceType.WELLBEING_CHECKIN)
        }.getOrDefault(emptyList())
        // A failed lookup gives an empty list here, so lookup errors never stop an episode from
        // starting.
        if (!WellbeingCheckInTriggerSource.shouldStartEpisode(open)) return

        val episodeId = "wellbeing_" + UUID.randomUUID()
        val now = LocalDateTime.now()
        val candidates = WellbeingCheckInTriggerSource.candidatesFor(episodeId, topic, now)
        val db = NareaDatabase.get(ctx)
        // Each candidate is stored before it is scheduled. Every candidate shares the same fresh
        // episode id.
        for (candidate in candidates) {
            db.triggerCandidateDao().upsert(candidate)
            TriggerScheduler(ctx).schedule(candidate)
        }
    }

    /** Cancels all open wellbeing check-ins and marks them expired. */
    private suspend fun cancelOpenWellbeingEpisode() {
        val db = NareaDatabase.get(ctx)
        // A failed query counts as no open check-ins, so nothing is cancelled.
        val open = runCatching { db.triggerCandidateDao().pendingBySourceType(TriggerSourceType.WELLBEING_CHECKIN) }.getOrDefault(emptyList())
        val scheduler = TriggerScheduler(ctx)
        open.forEach { candidate ->
            scheduler.cancel(candidate)
            db.triggerCandidateDao().upsert(candidate.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(ctx, candidate.id)
        }
    }

    /**
     * Acts on a delivered rung of the comfort ladder:
     *  - OFFER_AGAIN: selects a recorded voice message to offer again.
     *  - ALERT_FAMILY: sends a wellness alert to the family and records the
     *    escalation in the household journal.
     */
    internal fun onComfortRungDelivered(sourceType: String?, contextJson: String?) {
        // Other source types and unknown rung names are ignored.
        if (sourceType != "COMFORT_OFFER") return
        when (contextJson) {
            "OFFER_AGAIN" -> {
                val items = VoiceMessageCache.index(ctx)
                pendingComfortOffer = VoiceMessageResolver.pick(items, null, recentConcernSituation())
                    ?: items.firstOrNull()
            }
            "ALERT_FAMILY" -> {
                WellnessAlertSender.send(ctx)
                viewModelScope.launch(Dispatchers.IO) {
                    // Without a household the journal entry is skipped, but the alert above has
                    // already been sent.
                    val hid = HouseholdSession.householdId(ctx) ?: return@launch
                    val svc = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(ctx) }
                    // A failed journal write is dropped silently and does not undo the alert.
                    runCatching {
                        svc.addJournalEvent(hid, "comfort_ladder_escalated",
                            "Het berichtje hielp niet; familie is op de hoogte gebracht.")
                    }
                }
            }
        }
    }

    /**
     * Offers a recorded comfort message when [AgitationSignals] reports agitation.
     * Does nothing while an offer is pending or the health interview is running.
     * One offer at a time.
     */
    private fun maybeOfferComfort() {
        // One offer at a time, and never during the health interview.
        if (pendingComfortOffer != null || interviewStep != null) return
        if (!AgitationSignals.isAgitated(ctx)) return
        val items = VoiceMessageCache.index(ctx)
        // An empty cache returns before the signals are cleared, so the agitation stays recorded
        // for a later attempt.
        val picked = VoiceMessageResolver.pick(items, null, recentConcernSituation())
            ?: items.firstOrNull() ?: return
        // The signals are consumed, so one episode cannot offer twice.
        AgitationSignals.clear(ctx)
        pendingComfortOffer = picked
        addAndSpeak(str(R.string.companion_comfort_offer, picked.memberName))
        scheduleComfortLadder(picked)
    }

    private fun playComfortMessage(message: VoiceMessage) {
        // Counted before the coroutine starts, so the hold is already visible while the
        // announcement is queued. The finally block releases it even when playback fails or the
        // scope is cancelled.
        recordingsPending++
        viewModelScope.launch {
            try {
                // Awaited so the announcement finishes before the recording starts.
                sayAndAwait(str(R.string.companion_comfort_playing, message.memberName))
                tts.playRecording(VoiceMessageCache.fileFor(ctx, message.id))
                recordVoiceMessagePlayed(message, wasSituation = true)
            } finally { releaseRecordingHold() }
        }
    }

    /**
     * Schedules the comfort ladder for the offered message: every rung becomes a trigger
     * candidate of one episode, which is stored and then scheduled. Failures are swallowed.
     */
    private fun scheduleComfortLadder(offered: VoiceMessage) {
        // Fresh per call, so all rungs of this ladder share one episode id and separate offers
        // never share one.
        val episodeId = "comfort_${UUID.randomUUID()}"
        // Read once on the calling thread before the launch; any cached message with role "child"
        // makes it true.
        val hasFamily = VoiceMessageCache.index(ctx).any { it.memberRole == "child" }
        viewModelScope.launch(Dispatchers.IO) {
            // One failure stops the remaining rungs, while rungs already stored and scheduled stay
            // in place.
            runCatching {
                val db = NareaDatabase.get(ctx)
                val scheduler = TriggerScheduler(ctx)
                // The time is read once, so every rung is computed from the same instant.
                val rungs = ComfortLadder.rungsFor(hasFamily, System.currentTimeMillis())
                rungs.forEachIndexed { index, rung ->
                    val candidate = ComfortOfferTriggerSource.candidateFor(
                        episodeId, index, rung, offered.memberName
                    )
                    db.triggerCandidateDao().upsert(candidate)
                    scheduler.schedule(candidate)
                }
            }
        }
    }

    /** Cancels every pending comfort-offer candidate, marks it expired and removes its notification. */
    private suspend fun cancelOpenComfortLadder() {
        val db = NareaDatabase.get(ctx)
        // A failed query counts as no open candidates. Errors inside the loop below still reach
        // the caller.
        val open = runCatching {
            db.triggerCandidateDao().pendingBySourceType(TriggerSourceType.COMFORT_OFFER)
        }.getOrElse { emptyList() }
        val scheduler = TriggerScheduler(ctx)
        open.forEach { candidate ->
            scheduler.cancel(candidate)
            db.triggerCandidateDao().upsert(candidate.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(ctx, candidate.id)
        }
    }

    /** Tracks whether a held recording has been handed over to the player. */
    private class RecordingHold {
        @Volatile
        var handedOver: Boolean = false
    }

    /** Plays the family voice message that fits [reply], or says aloud why there is none. */
    internal suspend fun playVoiceMessage(reply: CompanionReply) {
        val index = VoiceMessageCache.index(ctx)

        // A blank member name counts as no member name.
        val member = reply.voiceMessageFrom?.takeIf { it.isNotBlank() }
        // The situation comes first from the reply, then from the concern type, then from recent
        // concern.
        val situation = reply.voiceSituation
            ?: VoiceSituation.classify(reply.wellbeingConcernType)
            ?: recentConcernSituation()
        val message = VoiceMessageResolver.pick(index, member, situation)

        // The repeat brake: a blocked recording is logged and nothing is said or played.
        if (message != null) {
            val session = crisis
            val now = System.currentTimeMillis()
            // A repeat flag on the crisis session wins over parsing the last user turn.
            val repeatRequested = session?.repeatRequested
                ?: CrisisMode.asksRepeat(lastUserTurnText)
            val verdict = VoiceMessageBrake.shared.check(message.id, now, repeatRequested, session)
            if (verdict is VoiceMessageBrake.Verdict.Blocked) {
                // A failed log write still blocks playback.
                runCatching {
                    DecisionLog.record(ctx, CrisisMode.recordingBrakeLog(message.id, verdict.playedAt))
                }
                return
            }
        }

        if (message == null) {
            if (member == null) {
                sayAndAwait(str(R.string.companion_voice_message_none))
                return
            }
            var spoken = VoiceMessageMiss.sentence(member, index.map { it.memberName })
            // With no recordings at all, offer a call to the requested member instead.
            if (index.isEmpty()) spoken = str(R.string.companion_voice_message_miss_offer_call, spoken, member)
            sayAndAwait(spoken)
            return
        }

        // When the reply has text of its own, no announcement is added.
        if (reply.text.isBlank()) {
            sayAndAwait(str(R.string.companion_voice_message_playing, message.memberName))
        }

        // Marked as played before the recording starts.
        val playedAt = System.currentTimeMillis()
        // The brake and the crisis session both get this same timestamp.
        VoiceMessageBrake.shared.markPlayed(message.id, playedAt)
        crisis?.notePlayedRecording(message.id, playedAt)

        val file = VoiceMessageCache.fileFor(ctx, message.id)

        tts.playRecording(file)
        recordVoiceMessagePlayed(message, wasSituation = situation != null)
    }

    /** Adds a played voice message to the household journal; failures are ignored. */
    private fun recordVoiceMessagePlayed(message: VoiceMessage, wasSituation: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            val hid = HouseholdSession.householdId(ctx) ?: return@launch
            // The journal call uses a separate client that carries the device token.
            val device = NareaApi().also {
                it.deviceToken = HouseholdSession.deviceToken(ctx)
            }
            runCatching {
                val what = if (wasSituation) {
                    "Berichtje van ${message.memberName} afgespeeld toen ${Profile.name(ctx).ifBlank { "de host" }} van slag was."
                } else {
                    "Berichtje van ${message.memberName} afgespeeld."
                }
                device.addJournalEvent(hid, "voice_message_played", what)
            }
        }
    }

    /** Adds [text] to the chat as a companion line, saves the chat and speaks [text]. */
    private suspend fun sayAndAwait(text: String) {
        messages.add(ChatMessage(false, text))
        // The question flag is updated for every spoken line, before it is spoken.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(text)
        saveMessages()
        tts.speak(text)
    }

    /**
     * If [reply] asks for a recording or carries a family alert, counts the recording as
     * pending and returns a hold for it; null otherwise.
     *
     * When [turnJob] completes before the hold has been handed over, the pending
     * recording is released on the main thread.
     */
    private fun holdMicForRecording(reply: CompanionReply, turnJob: Job?): RecordingHold? {
        // Only replies that ask for a recording or carry a family alert hold the mic; every other
        // reply returns null and leaves the pending count alone.
        if (!ReplyActions.wantsRecording(reply) && reply.familyAlert == null) return null
        val hold = RecordingHold()
        recordingsPending++
        if (turnJob != null) {
            // Each hold is released exactly once, either here when the turn ends before handover
            // or in playHeldRecording after handover, because handedOver decides which path runs.
            turnJob.invokeOnCompletion {
                if (!hold.handedOver) {
                    // The completion handler may run on any thread, so the count is changed on the
                    // main thread.
                    viewModelScope.launch(Dispatchers.Main) {
                        // The check keeps the count from dropping below zero.
                        if (recordingsPending > 0) recordingsPending--
                    }
                }
            }
        }
        return hold
    }

    /**
     * Marks [hold] as handed over, then plays the recording of [reply] unless [skipRecording] and
     * sends its family alert; the hold is released once both are done.
     */
    private fun playHeldRecording(reply: CompanionReply, hold: RecordingHold, skipRecording: Boolean = false) {
        // This is set before the coroutine starts, so a turn that completes from now on no longer
        // releases the hold.
        hold.handedOver = true
        viewModelScope.launch {
            playHeldRecording(skipRecording, reply)
        }
    }

    internal suspend fun sendAlertWithCountdown(alert: String): FamilyAlert.Outcome {
        val outcome = FamilyAlert.send(
            ctx,
            alert,
            { line: String -> sayAndAwait(line) },
            { countdownWithStop() },
            str(R.string.companion_sos_countdown_warning),
            { sosState = SosState.Sent },
        )
        when (outcome) {
            FamilyAlert.Outcome.SENT -> {
                // Leave the "sent" confirmation visible for a moment before clearing it.
                delay(SOS_RESET_MS)
                // The state may have changed during the six-second wait, so the sent confirmation
                // is cleared only if it is still showing.
                if (sosState == SosState.Sent) {
                    dismissSos()
                }
            }
            FamilyAlert.Outcome.FAILED -> sosState = SosState.Failed
            else -> Unit
        }
        return outcome
    }

    // Counts down from 7 while listening for a cancel phrase; returns true if the alert was cancelled.
    private suspend fun countdownWithStop(): Boolean {
        // This is reset first so a cancel from an earlier countdown cannot end this one
        // immediately.
        sosCancelled = false
        sosState = SosState.Confirming
        val onHeard: (String) -> Unit = { heard ->
            if (SosCancel.isCancel(heard)) {
                sosCancelled = true
            }
        }
        claimMic()
        speech.startListening { heard -> onHeard(heard) }
        var i = SOS_CANCEL_SECONDS
        while (i > 0 && !sosCancelled) {
            sosCountdown = i
            // Reopen the mic if the recognizer stopped before the countdown ended.
            if (i > 1 && !speech.isRecording()) {
                claimMic()
                speech.startListening { heard -> onHeard(heard) }
            }
            delay(1000L)
            i--
        }
        speech.stop()
        // The flag is captured before the state changes. A cancel moves back to Idle and otherwise
        // the alert proceeds to Sending.
        val cancelled = sosCancelled
        sosState = if (cancelled) SosState.Idle else SosState.Sending
        return cancelled
    }

    internal fun releaseRecordingHold() {
        // This is clamped at zero so an extra release cannot leave a negative count that would
        // hide a later recording's hold. For example, 0 - 1 becomes 0.
        recordingsPending = (recordingsPending - 1).coerceAtLeast(0)
        // The mic stays closed while another recording holds it or any speech is still playing.
        if (recordingsPending > 0 || speaking || TtsArbiter.isSpeaking()) {
            return
        }
        if (showConversationScreen) {
            if (conversationState == ConversationState.SPEAKING &&
                micReturnsToHost(!responseAllowed, suppressAutoListen)
            ) {
                conversationState = ConversationState.LISTENING
                startConversationListening()
            }
        } else if (classicAutoListenOpens(
                false,
                suppressAutoListen,
                lastSpokenContainsQuestion,
                sosState == SosState.Idle,
            )
        ) {
            startListening()
        }
    }

    // A concern situation is only considered recent for ten minutes.
    private fun recentConcernSituation(now: Long = System.currentTimeMillis()): String? {
        val situation = lastConcernSituation ?: return null
        // The limit is 600000 ms. A situation recorded at t is returned at t+599999 and is null
        // from t+600000.
        return situation.takeIf { now - it.second < 600000L }?.first
    }

    internal suspend fun reportMorningWellness(reply: CompanionReply) {
        MorningWellnessReport.record(ctx, reply)
    }

    private suspend fun speakMorningDayFacts(reply: CompanionReply) {
        if (!MorningWellnessReport.claimClosing(ctx, reply)) {
            return
        }
        val facts = withContext(Dispatchers.IO) {
            // If the facts lookup fails it yields null, so a tip alone can still be spoken.
            runCatching { MorningDayFacts.lineFor(ctx) }.getOrNull()
        }
        // Tips are skipped when the host seems distressed or a wellbeing concern was raised.
        val tip = if (!reply.hostDistressed && reply.wellbeingConcernType == null) {
            runCatching { MorningTips.lineFor(ctx) }.getOrNull()
        } else {
            null
        }
        // When both parts are null the joined line is empty and nothing is spoken.
        val line = listOfNotNull(facts, tip).joinToString(" ").takeIf { it.isNotBlank() } ?: return
        addAndSpeak(line)
        // The tip is marked as spoken only when it was part of the spoken line.
        if (tip != null) {
            MorningTips.markSpoken(ctx)
        }
    }

    /**
     * Resets the daily state when a new day has started (or when [forceGreeting] is set)
     * and greets the user. Returns `false` when it is still the same day.
     */
    fun checkNewDay(forceGreeting: Boolean = false): Boolean {
        val today = LocalDate.now().toEpochDay()
        val lastDay = prefs.getLong("last_active_epoch_day", -1L)
        if (!forceGreeting && lastDay == today) return false
        // Today is stored before any greeting, so a second call on the same day returns false
        // unless forceGreeting is set. The -1 default makes the first run always pass.
        prefs.edit().putLong("last_active_epoch_day", today).apply()
        messages.clear()
        clearSavedMessages()
        showCongratulations = false
        congratulationsShownToday = false
        congratsDismissJob?.cancel()
        updateTimeSlot()
        loadHealthData()
        viewModelScope.launch {
            // Schedule reminders for today's calendar events, skipping birthdays.
            val calendarToday = CalendarSync.upcomingEvents(ctx, 1)
                .filter { AppointmentTriggerSource.birthdayNameFrom(it.title) == null }
            for (event in calendarToday) {
                reminderScheduler.schedule(
                    AgendaItem(
                        "cal_${event.whenEpochMillis}_${event.title.hashCode()}",
                        event.title,
                        event.whenEpochMillis
                    )
                )
            }
        }
        if (!OnboardingPreferences.hasShownWelcome(ctx)) {
            // First start: welcome the user and begin the interview.
            OnboardingPreferences.markWelcomeShown(ctx)
            val welcomeName = Profile.name(ctx).ifBlank { null }
            val introText = if (welcomeName != null) {
                str(R.string.companion_welcome_named, welcomeName)
            } else {
                str(R.string.companion_welcome)
            }
            addAndSpeak(introText)
            interviewStep = InterviewStep.AGE
            return true
        }
        // Returns true even when no greeting follows, because the daily state has already been
        // reset.
        if (!mayGreetOnOpen(guidedHelpActive(), chatHandedOff())) return true
        if (PopupOnItsWay.recently()) return true
        val name = Profile.name(ctx).ifBlank { null }
        val greetWord = timeOfDayGreeting()
        viewModelScope.launch {
            val todayDate = LocalDate.now()
            // Open commitments due today that were not mentioned in a greeting yet.
            val followUps = NareaDatabase.get(ctx).commitmentDao().openOnes()
                .filter { commitment ->
                    commitment.dueAt?.let {
                        // Due times are compared in the device's default zone. A commitment
                        // without dueAt never counts as due today.
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() == todayDate
                    } ?: false
                }
                .filter { !GreetingFollowUps.wasMentionedToday(ctx, it.id, todayDate) }
            val somethingToday = followUps.isNotEmpty() ||
                runCatching { repo.upcoming(1).isNotEmpty() }.getOrDefault(false)
            val greeting = buildGreeting(name, greetWord, somethingToday)
            val followUp = GreetingFollowUps.pick(followUps, System.currentTimeMillis())
            if (followUp != null) {
                addAndSpeak(greeting + " " + GreetingFollowUps.sentence(followUp))
                // Only the picked commitment is marked, so other follow-ups stay available for a
                // later greeting today.
                GreetingFollowUps.markMentioned(ctx, followUp.commitment.id, todayDate)
            } else {
                addAndSpeak(greeting)
            }
        }
        return true
    }

    /**
     * Called by the Activity when the app returns to the foreground.
     * Returns `false` when a chat handoff or an expected return from an
     * external activity took the resume event, `true` otherwise.
     */
    fun onAppResumed(): Boolean {
        VoiceReminderService.stopIfActive()
        ProactiveVoiceListenService.stopIfActive()
        if (applyChatHandoffIfWaiting()) {
            // The handed-off chat takes the resume; the expected-return flag is still consumed.
            ExternalActivityGuard.consumeExpectedReturn()
            return false
        }
        if (ExternalActivityGuard.consumeExpectedReturn()) return false
        openGuidedHelpIfWaiting()
        if (!hasResumedOnce) {
            hasResumedOnce = true
            // First resume: no welcome-back animation.
            return true
        }
        // With no stored timestamp, the absence equals the current epoch time.
        MemoryQuestionSession.afterAbsence(
            System.currentTimeMillis() - prefs.getLong("last_foreground_epoch", 0L))
        // Start the welcome-back animation; the greeting waits in pendingWelcomeBackGreeting.
        showWelcomeBackAnimation = true
        // The lambda reads last_foreground_epoch when it runs, not when it is built. checkNewDay()
        // runs first, so a new day greets through its own path, and the absence check applies only
        // within the same day.
        pendingWelcomeBackGreeting = {
            val lastEpoch = prefs.getLong("last_foreground_epoch", 0L)
            val awayMs = System.currentTimeMillis() - lastEpoch
            if (!checkNewDay()) {
                // 30L * 60 * 1000 = 1,800,000 ms, so an absence of 30 minutes or more re-greets. A
                // missing timestamp reads as 0, which makes awayMs the whole epoch time and always
                // passes.
                if (awayMs >= 30L * 60 * 1000 && !PopupOnItsWay.recently()) {
                    greetOnStartup()
                } else {
                    if (conversationState == ConversationState.IDLE) {
                        conversationState = ConversationState.IDLE
                    }
                }
            }
        }
        return true
    }

    /** Called by the Activity when the app goes to background. */
    fun onAppPaused() {
        // Remember when we left, to decide if absence is long enough for a re-greeting.
        prefs.edit().putLong("last_foreground_epoch", System.currentTimeMillis()).apply()
        if (shouldFlushMemoryOnPause(showConversationScreen, memoryBlockText.isNotEmpty())) {
            flushMemoryBlock()
        }
    }

    /**
     * A failure reading the store counts as no guided help in progress.
     */
    private fun guidedHelpActive(): Boolean = runCatching {
        GuidedHelpStore.current(GuidedHelpStore.of(ctx)) != null
    }.getOrDefault(false)

    private fun openGuidedHelpIfWaiting() {
        // Any failure to open the store or read its state means no guided help is opened, the same
        // as having nothing waiting.
        val store = runCatching { GuidedHelpStore.of(ctx) }.getOrNull() ?: return
        val state = runCatching { GuidedHelpStore.current(store) }.getOrNull() ?: return
        // Only a fresh session qualifies; once it has a turn or history, the opening line has
        // already been given.
        if (state.turns > 0 || state.history.isNotEmpty()) return
        if (guidedHelpOpenedFor == state.triggerId) return
        // Set before launching, so a second call for the same trigger does nothing even while the
        // opening turn is still running.
        guidedHelpOpenedFor = state.triggerId
        viewModelScope.launch {
            thinking = true
            // Opening turn of a fresh session, so the guided help speaks first.
            val result = runCatching { GuidedHelpSession.takeTurn(ctx, "(begin)", false) }.getOrNull()
            thinking = false
            val opening = result?.reply.orEmpty()
            if (opening.isBlank()) return@launch
            messages.add(ChatMessage(false, opening))
            saveMessages()
            lastSpokenContainsQuestion = false
            speakPipelined(opening)
        }
    }

    private fun chatHandedOff(): Boolean =
        ChatHandoff.suppressesGreeting(chatHandoffAt, System.currentTimeMillis())

    private fun applyChatHandoffIfWaiting(): Boolean {
        // A failed or empty take returns false, and chatHandoffAt is left unchanged.
        val lines = runCatching { ChatHandoff.take(ctx) }.getOrNull() ?: return false
        // This timestamp is what chatHandedOff() checks to hold back the startup greeting.
        chatHandoffAt = System.currentTimeMillis()
        // The day check runs before the handed-over lines are added, so they land after any day
        // change.
        checkNewDay()
        for (line in lines) {
            messages.add(ChatMessage(line.fromUser, line.text))
        }
        // Everything handed over counts as already logged.
        messages.maxOfOrNull { it.at }?.let { chatLoggedUpTo = it }
        saveMessages()
        lastSpokenContainsQuestion = false
        return true
    }

    private fun greetOnStartup() {
        // Greeting only when nothing else owns the opening moment: no proactive interaction,
        // guided help, recent chat handoff or interview, and only after the welcome has been
        // shown.
        if (pendingProactiveInteraction != null || proactiveHandoffActive) return
        if (!mayGreetOnOpen(guidedHelpActive(), chatHandedOff())) return
        if (interviewStep != null) return
        if (!OnboardingPreferences.hasShownWelcome(ctx)) return
        val name = Profile.name(ctx)
        // A blank name is treated as no name, which selects the variants without a name.
        val safeName = if (name.isNullOrBlank()) null else name
        addAndSpeak(buildGreeting(safeName, timeOfDayGreeting()))
    }

    private fun randomMorningGreeting(name: String): String {
        val variants = listOf(
            R.string.companion_morning_greeting_1, R.string.companion_morning_greeting_2,
            R.string.companion_morning_greeting_3, R.string.companion_morning_greeting_4,
            R.string.companion_morning_greeting_5, R.string.companion_morning_greeting_6,
            R.string.companion_morning_greeting_7, R.string.companion_morning_greeting_8,
        ).map { str(it, name) }
        // Skips the line used last time, so the same morning greeting never comes twice in a row.
        val fresh = variants.filter { it != lastMorningGreeting }.random()
        lastMorningGreeting = fresh
        return fresh
    }

    private fun randomSleepQuestion(): String {
        val ids = listOf(
            R.string.companion_sleep_question_1, R.string.companion_sleep_question_2,
            R.string.companion_sleep_question_3, R.string.companion_sleep_question_4,
            R.string.companion_sleep_question_5, R.string.companion_sleep_question_6,
            R.string.companion_sleep_question_7,
        )
        return str(ids.random())
    }

    private fun buildGreeting(name: String?, greetWord: String, hasSomethingToday: Boolean = false): String {
        val part = timeOfDayPart()
        val variants = if (!HostLanguage.isDutch()) {
            englishGreetingVariants(name, greetWord)
        } else if (name != null) {
            listOf(
                "$greetWord, $name! Fijn dat je er bent. Waar zal ik je $part mee helpen?",
                "$greetWord, $name! Wat leuk dat je er bent.",
                "$greetWord, $name. Hoe gaat het met je?",
                "$greetWord, $name! Goed dat je er bent. Waar zal ik mee beginnen?",
                "$greetWord, $name.", "$greetWord, $name! Ik ben er voor je.",
                "Daar ben je weer, $name! Waar kan ik je mee helpen?",
                "$greetWord, $name! Leuk je weer te spreken.", "$greetWord, $name, alles goed met je?",
                "$greetWord, $name! Ik luister.", "Zeg het maar, $name — waar kan ik bij helpen?",
                "$greetWord, $name! Fijn je te zien.", "Fijn dat je er weer bent, $name.",
                "$greetWord, $name! Wat staat er vandaag op het programma?",
                "$greetWord, $name! Zullen we kijken wat er vandaag speelt?",
                "$greetWord, $name — ik ben er, zeg het maar.",
                "$greetWord, $name! Weer een nieuwe dag.",
                "Hé $name, $greetWord! Wat kan ik voor je doen?",
            )
        } else {
            listOf(
                "$greetWord! Fijn dat je er bent. Waar zal ik je vandaag mee helpen?",
                "$greetWord! Wat leuk dat je er bent.",
                "$greetWord. Hoe gaat het met je?",
                "$greetWord! Goed dat je er bent. Waar zal ik mee beginnen?",
                "$greetWord.", "$greetWord! Ik ben er voor je.",
                "Daar ben je weer! Waar kan ik je mee helpen?",
                "$greetWord! Leuk je weer te spreken.", "$greetWord, alles goed?",
                "$greetWord! Ik luister.", "Zeg het maar — waar kan ik bij helpen?",
                "$greetWord! Fijn je te zien.", "Fijn dat je er weer bent.",
                "$greetWord! Wat staat er vandaag op het programma?",
                "$greetWord! Zullen we kijken wat er vandaag speelt?",
                "$greetWord — ik ben er, zeg het maar.",
                "$greetWord! Weer een nieuwe dag.",
            )
        }
        // Variants are narrowed first by the current hour, then by whether there is something on
        // today.
        val daypart = GreetingDaypart.usable(variants, LocalTime.now().hour)
        val usable = DayOverviewOffer.usable(daypart, hasSomethingToday)
        // If every usable line equals the last greeting, the full list is used again, so a single
        // remaining variant can still repeat. random() requires usable to be non-empty.
        val fresh = usable.filter { it != lastBuildGreeting }.ifEmpty { usable }.random()
        lastBuildGreeting = fresh
        return fresh
    }

    fun startListening() {
        startClassicListening(withBargeIn = false)
    }

    fun onHostMicTap() {
        // A pending auto-listen suppression counts as possibly still speaking, so the tap
        // interrupts instead of starting a second listen.
        val nareaMayBeSpeaking = speaking || suppressAutoListen
        when (hostMicTap(nareaMayBeSpeaking, sosState == SosState.Idle)) {
            HostMicTap.BargeIn -> bargeIn()
            HostMicTap.StartListening -> startListening()
        }
    }

    fun bargeIn() {
        // Outside the idle SOS state, listening restarts without the barge-in epoch, generation or
        // response-allowed changes below.
        if (sosState != SosState.Idle) {
            if (showConversationScreen) {
                startConversationListening()
            } else {
                startListening()
            }
            return
        }
        bargeInEpoch.interrupt()
        // Bumping the generation marks whatever was started before the barge-in as older than the
        // current turn.
        generationId.incrementAndGet()
        responseAllowed = true
        lastSpokenContainsQuestion = false
        if (showConversationScreen) {
            startConversationListening()
        } else {
            // Only the classic path stops TTS here, before the mic is claimed.
            tts.stop()
            startClassicListening(withBargeIn = true)
        }
    }

    private fun startClassicListening(withBargeIn: Boolean) {
        // A barge-in always takes the mic. A normal start gives up if it cannot claim the mic
        // because Narea is speaking.
        if (withBargeIn) claimMic() else if (!claimMicUnlessSpeaking()) return
        speech.startListening(noSpeechMs = crisisNoSpeechMs()) { text ->
            val kept = TtsArbiter.withoutSelfEcho(text)
            if (kept == null) Log.w("CompanionVM", "turn dropped as self-echo: '${text.take(80)}'")
            else if (ForeignVoice.isForeign(lastSpeakerVerified, lastSpeakerScore)) {
                Log.i("CompanionVM", "zin niet beantwoord: vreemde stem (score=$lastSpeakerScore)")
                addAndSpeak(ForeignVoice.line())
            } else send(kept)
        }
    }

    fun stopListening() { speech.stop() }

    fun openConversationScreen(speakIntro: Boolean) {
        ProactiveVoiceListenService.stopIfActive()
        ProactiveOverlayActivity.finishIfShowing()
        showConversationScreen = true
        engine.setConversationMode(true)
        conversationSilentListens = 0
        conversationRejectedInARow = 0
        if (!speakIntro) {
            conversationState = ConversationState.SPEAKING
            return
        }
        val s = Profile.name(ctx)
        // A blank profile name gives no suffix; otherwise the suffix is ", name".
        val name = if (s.isBlank()) "" else ", $s"
        conversationState = ConversationState.SPEAKING
        // The long intro is only used for the first few conversations.
        val intro = if (Profile.conversationIntroCount(ctx) < 3) {
            // Counted only when the full intro is used, so counts 0, 1 and 2 get it and later
            // conversations get the short one.
            Profile.incrementConversationIntroCount(ctx)
            str(R.string.companion_conversation_intro_full, name)
        } else {
            str(R.string.companion_conversation_intro_short, name)
        }
        viewModelScope.launch {
            // If fetching a memory question fails, the plain intro is spoken.
            val question = runCatching { memoryQuestionForNewConversation() }.getOrNull()
            if (question == null) {
                tts.speak(intro)
            } else {
                // The question is added to the saved history before it is spoken.
                messages.add(ChatMessage(false, question))
                saveMessages()
                tts.speak("$intro $question")
            }
        }
    }

    fun closeConversationScreen(closingMessage: String? = null) {
        if (crisis != null) {
            endCrisis(CrisisEnd.INTERRUPTED)
        }
        speech.stop()
        tts.stop()
        conversationSilenceJob?.cancel()
        // A partial memory block is flushed before the pending question is cleared.
        if (memoryBlockText.isNotEmpty()) {
            flushMemoryBlock()
        }
        pendingMemoryQuestion = null
        showConversationScreen = false
        conversationState = ConversationState.IDLE
        engine.setConversationMode(false)
        // During an interview the screen closes without a closing greeting.
        if (interviewStep != null) return
        val name = Profile.name(ctx).takeIf { it.isNotBlank() }
        val greeting = closingMessage
            ?: if (name != null) {
                str(R.string.companion_conversation_closing_named, name)
            } else {
                str(R.string.companion_conversation_closing)
            }
        addAndSpeak(greeting)
        lastSpokenContainsQuestion = false
    }

    fun startConversationListening() {
        if (!showConversationScreen) return
        tts.stop()
        conversationState = ConversationState.LISTENING
        conversationTranscript = ""
        conversationSilenceJob?.cancel()
        conversationMicLevelJob?.cancel()
        // Set by the mic level watcher when any level above zero is seen; the silence timer reads
        // it after 10 s.
        var conversationHeardVoice = false
        val micLevelWatcher = viewModelScope.launch {
            snapshotFlow { micLevel }.collect { level ->
                if (level > 0f) conversationHeardVoice = true
            }
        }
        conversationMicLevelJob = micLevelWatcher
        claimMic()
        // The callback returns early when the transcript is only the app's own speech echoed back.
        speech.startListening(1800L, noSpeechMs = crisisNoSpeechMs()) { transcript ->
            val heard = TtsArbiter.withoutSelfEcho(transcript) ?: return@startListening
            // Speech from a voice other than the user's is not answered.
            if (heard.isNotBlank() && ConversationVoiceGate.rejects(lastSpeakerVerified, lastSpeakerScore, heard)) {
                // A rejected sentence is ignored once the state has left LISTENING, so a late
                // callback cannot reopen listening.
                if (conversationState != ConversationState.LISTENING) return@startListening
                Log.i("CompanionVM", "gespreksscherm: zin niet beantwoord, andere stem (score=$lastSpeakerScore)")
                conversationSilenceJob?.cancel()
                micLevelWatcher.cancel()
                // Consecutive rejections are counted; once ConversationVoiceGate decides the
                // streak is long enough, the screen closes with the silence message.
                conversationRejectedInARow++
                if (ConversationVoiceGate.closesAfter(conversationRejectedInARow)) {
                    conversationRejectedInARow = 0
                    closeConversationScreen(str(R.string.companion_conversation_silence_close))
                } else {
                    conversationState = ConversationState.SPEAKING
                    // Listening restarts from a new coroutine rather than from inside the speech
                    // callback.
                    viewModelScope.launch {
                        startConversationListening()
                    }
                }
                return@startListening
            }
            if (heard.isNotBlank()) {
                // Any accepted sentence breaks the rejection streak.
                conversationRejectedInARow = 0
                conversationTranscript = heard
                conversationTurnUnconfirmedUrgent = ConversationVoiceGate.unconfirmedUrgent(lastSpeakerVerified, heard)
                conversationSilentListens = 0
                conversationSilenceJob?.cancel()
                micLevelWatcher.cancel()
                // The transcript is sent only while still LISTENING, so one arriving after the
                // state moved on is dropped.
                if (conversationState == ConversationState.LISTENING) {
                    conversationSend(heard)
                }
            }
        }
        // No silence timeout while a crisis session is running.
        conversationSilenceJob = if (crisis == null) {
            viewModelScope.launch {
                // After 10 s with no mic level above zero, listening is force-stopped.
                delay(10_000L)
                if (!conversationHeardVoice && conversationState == ConversationState.LISTENING) {
                    micLevelWatcher.cancel()
                    forceStopConversationListening()
                }
            }
        } else {
            null
        }
    }

    fun forceStopConversationListening() {
        if (conversationState != ConversationState.LISTENING) return
        speech.stop()
        conversationSilenceJob?.cancel()
        conversationSilentListens = 0
        // Whatever transcript was captured is still sent; an empty one just returns to IDLE.
        val heard = conversationTranscript.trim()
        if (heard.isEmpty()) {
            conversationState = ConversationState.IDLE
            return
        }
        conversationSend(heard)
    }

    /**
     * Sends a typed turn. Crisis turns, pending memory questions, closing phrases and
     * identity questions are handled first; otherwise the reply is streamed, recorded
     * and spoken.
     */
    /** An urgent turn from a voice that was not confirmed as the host's: its flag is spent. */
    private fun clearUnconfirmedUrgentState() {
        conversationTurnUnconfirmedUrgent = false
    }

    private fun conversationSend(text: String) {
        // Each send bumps the counter, so any reply still streaming for an earlier turn sees a
        // different value and counts as stale.
        val myGen = generationId.incrementAndGet()
        responseAllowed = false
        val trimmed = normalizeNareaSpelling(text.trim())
        // Blank input still closes out this generation, so the response state is not left
        // disallowed.
        if (trimmed.isEmpty()) { finishResponse(myGen); return }

        TurnGate.noteHostTurn()

        // A crisis turn is handled before anything else.
        if (handleCrisisTurn(trimmed)) return

        // A pending memory question takes this turn as its answer.
        if (answerPendingMemoryQuestion(trimmed)) {
            messages += ChatMessage(true, trimmed)
            saveMessages()
            responseAllowed = true
            conversationState = ConversationState.SPEAKING
            return
        }

        if (crisis == null && ConversationClosers.closes(
                getApplication<Application>(),
                trimmed,
                RestProposalMemory.pending() != null,
            )
        ) {
            responseAllowed = true
            closeConversationScreen(str(R.string.companion_conversation_stopped))
            return
        }

        identityAnswerFor(trimmed)?.let { direct ->
            responseAllowed = true
            conversationState = ConversationState.SPEAKING
            messages += ChatMessage(true, trimmed)
            messages += ChatMessage(false, direct)
            saveMessages()
            viewModelScope.launch { speakPipelined(direct) }
            return
        }

        viewModelScope.launch(Dispatchers.Main) { conversationState = ConversationState.THINKING }
        messages += ChatMessage(true, trimmed)

        viewModelScope.launch {
            // Embed the turn and recall past turns, then rephrase it in the background.
            val turnVector = withContext(Dispatchers.Default) { currentTurnEmbedding(this@CompanionViewModel, trimmed) }
            val recalled = withContext(Dispatchers.Default) { historyTurns(this@CompanionViewModel, trimmed, turnVector) }
            val rephraseJob = launch { rephraseStalling(this@CompanionViewModel, trimmed) }
            try {
                lastUserTurnText = trimmed
                // Started on viewModelScope rather than this coroutine, so cancelling or leaving
                // this turn does not cancel the memory load.
                pendingMemoryContext = viewModelScope.async(Dispatchers.IO) { buildMemoryContext(this@CompanionViewModel, trimmed) }
                val turn = CompanionTurn(
                    userText = trimmed,
                    turns = recalled,
                    crisis = crisis?.toRequestPayload(System.currentTimeMillis()),
                )
                // The reply goes stale once a newer turn has started.
                val stream = streamingReply(turn) { generationId.get() != myGen }
                val toSpeak = noteCrisisReply(trimmed, stream)
                rephraseJob.cancel()
                // A newer turn has started: drop this reply without adding, saving or speaking it,
                // and leave the state to that turn.
                if (generationId.get() != myGen) return@launch

                // Captured before speaking; any barge-in after this point makes
                // movedOn(speakEpoch) true.
                val speakEpoch = bargeInEpoch.current()

                val finalSpoken = toSpeak
                responseAllowed = true
                messages += ChatMessage(false, finalSpoken.text)
                saveMessages()
                recordTurnForMemory(trimmed, finalSpoken.text)
                openHostRest(finalSpoken)

                // Schedule a follow-up when the reply names both an event and a date.
                finalSpoken.followUpEvent?.let { event ->
                    finalSpoken.followUpDate?.let { date ->
                        launch(Dispatchers.IO) {
                            storeFollowUp(this@CompanionViewModel, finalSpoken)
                        }
                    }
                }

                // Both the flag and a fresh check of this turn's text must hold; a flag left from
                // an earlier turn alone is not enough.
                val wasUnconfirmedUrgent = conversationTurnUnconfirmedUrgent &&
                    ConversationVoiceGate.unconfirmedUrgent(null, trimmed)

                launch(Dispatchers.IO) {
                    if (wasUnconfirmedUrgent) clearUnconfirmedUrgentState()
                }
                // Urgent-but-unconfirmed turns only clear that state and skip the usual
                // after-reply work.
                if (!wasUnconfirmedUrgent) {
                    launch(Dispatchers.IO) {
                        StandingReplyApplier(this@CompanionViewModel, finalSpoken)()
                        sendUrgentTurn(this@CompanionViewModel, finalSpoken, wasUnconfirmedUrgent)
                        sendMorningWellness(this@CompanionViewModel, finalSpoken)
                    }
                }

                val holdRecording = holdMicForRecording(finalSpoken, coroutineContext[Job])

                // Comfort is offered only when no recording is held and the user has not barged in
                // yet.
                if (holdRecording == null && !bargeInEpoch.movedOn(speakEpoch)) {
                    maybeOfferComfort()
                }
                speakPipelined(finalSpoken.text, speakEpoch)
                // Skip the extras when the user barged in while the reply was spoken.
                val bargedDuringStructuredAction = bargeInEpoch.movedOn(speakEpoch)
                if (!bargedDuringStructuredAction) {
                    // A failure here is swallowed so the wake note and held-recording playback
                    // still run.
                    runCatching { speakMorningDayFacts(finalSpoken) }
                    finalSpoken.wakeNote?.let { addAndSpeak(it) }
                }

                holdRecording?.let {
                    playHeldRecording(finalSpoken, it, bargedDuringStructuredAction)
                }
            } catch (e: Exception) {
                rephraseJob.cancel()
                finishResponse(myGen) // clear the response state after a failed turn
            }
        }
    }

    fun triggerSos() {
        val householdId = HouseholdSession.householdId(ctx)
        // Without a household id, SOS stops at NotConnected before any speech reset or volume
        // change.
        if (householdId == null) {
            sosState = SosState.NotConnected
            return
        }
        speech.forceReset()
        listening = false
        sosState = SosState.Listening
        // The job dies with viewModelScope, and the finally block still restores the volume if it
        // is cancelled.
        viewModelScope.launch {
            // Raise the volume for the SOS dialogue and put it back afterwards, even on failure.
            SpeechVolume.ensureAudible(ctx)
            try {
                runSos(householdId)
            } finally {
                SpeechVolume.restore(ctx)
            }
        }
    }

    // ─── Voice SOS flow (mic-only) ─────────────────────────────────────────────

    /**
     * Run the full voice SOS for a household:
     *
     *  1. Prompt ("Say your emergency message"), then open the mic.
     *  2. Wait for one utterance (bounded by a timeout). Use it as the message,
     *     or substitute the standard help message if nothing was heard. If that
     *     utterance is "cancel", abort with no countdown and no network call.
     *  3. Warn, then run [countdownWithStop]. A cancel there aborts.
     *  4. Otherwise call [NareaApi.sendSosForId], confirm by voice, share the
     *     location and report its outcome, then dismiss after a pause.
     *
     * @param householdId the id of the destination household.
     */
    private suspend fun runSos(householdId: String) {
        // Announce.
        tts.speak(str(R.string.companion_sos_prompt))

        // 1–2. Capture the emergency message by voice. The first non-blank utterance
        // resolves the deferred; a timeout substitutes the default message.
        val message: String = run {
            // Short pause before opening the mic.
            delay(300)
            // Only the first non-blank utterance completes this; later or blank results are
            // ignored, so silence ends only when the timeout expires.
            val sink = CompletableDeferred<String>()
            claimMic()
            speech.startListening { heard ->
                if (heard.isNotBlank() && !sink.isCompleted) sink.complete(heard)
            }
            val heard = withTimeoutOrNull(SOS_MESSAGE_TIMEOUT_MS) { sink.await() }
            // After 15 s (SOS_MESSAGE_TIMEOUT_MS) with nothing heard, the default message for the
            // host language is sent instead.
            heard ?: HostLanguage.pick(
                "Noodoproep. Bel mij alstublieft, ik heb hulp nodig.",
                "Emergency call. Please call me, I need help."
            )
        }
        // The mic is stopped on both paths, before the next prompt is spoken.
        speech.stop()

        // A cancel while capturing the message aborts before anything is sent.
        if (SosCancel.isCancel(message)) {
            tts.speak(str(R.string.companion_sos_cancelled))
            sosState = SosState.Idle
            return
        }

        // 3. Warn, then run the cancellable countdown (listening for "cancel").
        tts.speak(str(R.string.companion_sos_countdown_warning))
        val cancelled = countdownWithStop()
        if (cancelled) {
            tts.speak(str(R.string.companion_sos_cancelled))
            return
        }

        // 4. Send. On confirmation, share our location in the background while the
        // confirmation is spoken, then speak the location outcome if there is one.
        try {
            val sentToId = api.sendSosForId(householdId, message)
            // The state becomes Sent even when no id comes back; a null id only skips location
            // sharing.
            sosState = SosState.Sent

            // A failure while sharing the location resolves to null rather than throwing.
            val location = sentToId?.let { id ->
                viewModelScope.async {
                    // Location sharing runs alongside the spoken confirmation, and any failure
                    // becomes null, so it never reaches the catch below or marks the SOS Failed.
                    runCatching { EmergencyLocation.shareFor(ctx, householdId, id) }.getOrNull()
                }
            }
            tts.speak(str(R.string.companion_sos_sent))
            // The location outcome is spoken only after the confirmation has been issued.
            val locationOutcome = location?.await()
            if (locationOutcome != null) {
                EmergencyLocation.spokenOutcome(ctx, locationOutcome)?.let { tts.speak(it) }
            }
            // Return to idle after a pause, unless the state has moved on.
            delay(SOS_RESET_MS)
            // If the state changed during the location wait or the 6 s pause, it is left as it is.
            if (sosState == SosState.Sent) dismissSos()
        } catch (e: Exception) {
            // Any exception from sending or speaking after the countdown ends in Failed.
            sosState = SosState.Failed
        }
    }

    fun dismissSos() { sosState = SosState.Idle }

    /** Flags the pending SOS as cancelled. */
    fun cancelSos() { sosCancelled = true }

    fun requestClearChat() { showClearChatDialog = true }

    fun cancelClearChat() { showClearChatDialog = false }

    fun confirmClearChat() {
        showClearChatDialog = false
        messages.clear()
        clearSavedMessages()
        // Reset any in-progress interview state
        interviewStep = null
        // A blank name counts as no name and selects the unnamed greeting.
        val name     = Profile.name(ctx).takeIf { it.isNotBlank() }
        val greeting = if (name != null) str(R.string.companion_chat_cleared_named, name)
        else                   str(R.string.companion_chat_cleared)
        // Added after both clears, so the greeting is the only message left.
        addAndSpeak(greeting)
    }

    /** Fetch feature flags from the server. */
    fun fetchFeatureFlags() {
        // Without a household id nothing is fetched and flags stay unchanged.
        val hid = HouseholdSession.householdId(ctx) ?: return
        viewModelScope.launch {
            // Any failure while fetching or applying flags is swallowed, so the previous flags and
            // wellness state remain.
            runCatching {
                val flags = api.fetchFeatures(hid)
                featureFlags = flags
                // Reads the flags just stored, so every fetch stops or starts the wellness check
                // to match the server.
                if (!featureFlags.wellnessCheck) wellnessManager.stop()
                else wellnessManager.start()
            }
        }
    }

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
                            ReportChatAnswerCrisisStart(this@CompanionViewModel, crisisCandidate)()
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
            openConversationScreen(speakIntro = true)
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
                    thinking = false
                    playComfortMessage(offer)
                    return
                }
                false -> {
                    pendingComfortOffer = null
                    thinking = false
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
            thinking = false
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
            thinking = false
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
            thinking = true
            viewModelScope.launch {
                val answer = runCatching { GuidedHelpSession.takeTurn(ctx, trimmed, false) }.getOrNull()
                thinking = false
                // On failure stay quiet rather than improvise.
                val reply = answer?.reply.orEmpty()
                if (reply.isNotBlank()) addAndSpeak(reply)
            }
            return
        }

        // Identity questions are answered locally so the answer stays deterministic.
        identityAnswerFor(trimmed)?.let { reply ->
            thinking = false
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
            thinking = true
            // Embed first: the turn context is built with the turn's own vector.
            val turnEmbedding = withContext(Dispatchers.Default) { currentTurnEmbedding(this@CompanionViewModel, trimmed) }
            val turns = withContext(Dispatchers.Default) { selectTurns(trimmed, turnEmbedding) }
            val rephraseSpoken = Ref.BooleanRef()
            val rephraseJob = launch { rephraseIfStalled(trimmed, rephraseSpoken) }
            val slowJob = launch { this@CompanionViewModel.slowJob(rephraseSpoken) }

            try {
                lastUserTurnText = trimmed
                pendingMemoryContext = viewModelScope.async(Dispatchers.IO) { MemoryContextLoader(this@CompanionViewModel, trimmed)() }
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
                thinking = false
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
                    none = str(R.string.companion_house_rules_none),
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
                    viewModelScope.launch(Dispatchers.IO) { storeFollowUp(this@CompanionViewModel, finalReply) }
                }

                viewModelScope.launch(Dispatchers.IO) { StandingReplyApplier(this@CompanionViewModel, finalReply)() }
                viewModelScope.launch(Dispatchers.IO) { handleWellbeingAndMedication(finalReply) }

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

                viewModelScope.launch(Dispatchers.IO) { reportMorningWellnessSafely(finalReply) }

                finalReply.urlToOpen?.let { urlToOpen = it }

                // Conversation screen switch proposal
                if (!showConversationScreen) {
                    if (conversationSwitchProposed && agreesToSwitch(trimmed)) {
                        conversationSwitchProposed = false
                        chattyTurns = 0
                        openConversationScreen(false)
                    } else if (conversationSwitchProposed) {
                        // Host replied to the proposal (agree short-circuited above):
                        // a decline mutes further proposals.
                        conversationSwitchProposed = false
                        if (declinesSwitch(trimmed)) conversationSwitchDeclined = true
                        chattyTurns = 0
                    } else if (finalReply.conversationMode) {
                        // Only turns the worker marks as conversation mode count.
                        chattyTurns++
                        val enoughChattyTurns = chattyTurns >= CHATTY_TURNS_BEFORE_PROPOSING
                        val wouldAsk = wasInterrupted || (enoughChattyTurns && conversationSwitchDeclined || SpokenQuestion.containsQuestion(finalReply.text))
                        if (enoughChattyTurns && !wouldAsk) {
                            chattyTurns = 0
                            conversationSwitchProposed = true
                            addAndSpeak(str(R.string.companion_conversation_switch_proposal))
                        }
                    } else {
                        chattyTurns = 0
                    }
                }
            } finally {
                thinking = false
                // Stop the rephrase and slow-reply jobs.
                rephraseJob.cancel()
                slowJob.cancel()
            }
        }
    }

    internal suspend fun streamingReply(
        turn: CompanionTurn,
        isStale: () -> Boolean = { false }
    ): CompanionReply {
        val splitter = SentenceStreamSplitter()
        val reply = engine.replyStreaming(turn, { delta ->
            // kick the cloud TTS synth as each sentence completes,
            // so that audio is (best-effort) warm by the time speak() wants it.
            splitter.feed(delta).forEach { sentence -> tts.prefetch(sentence, viewModelScope) }
        }, isStale)
        // Text after the last sentence boundary reaches TTS only through flush, so it is
        // prefetched once the stream ends.
        splitter.flush()?.let { sentence -> tts.prefetch(sentence, viewModelScope) }
        return reply
    }

    /**
     * Speak an assistant reply sentence-by-sentence through playSentences.
     *
     * @param epoch the barge-in epoch this reply belongs to; playback stops once it has moved on.
     */
    internal suspend fun speakPipelined(text: String, epoch: Int = bargeInEpoch.current()) {
        if (text.isBlank()) return
        val splitter = SentenceStreamSplitter()
        // flush adds any trailing text that lacks a sentence end.
        val sentences = splitter.feed(text) + listOfNotNull(splitter.flush())
        if (sentences.isEmpty()) {
            // should not happen, but just in case we play all text as one
            tts.speak(
                text,
                abandon = { bargeInEpoch.movedOn(epoch) }
            )
            return
        }
        // The first sentence (idx 0) stops only on barge-in; later sentences also stop once the
        // conversation screen is shown and the state has left SPEAKING.
        playSentences(
            sentences,
            shouldStop = { idx ->
                bargeInEpoch.movedOn(epoch) ||
                        (idx > 0 && showConversationScreen && conversationState != ConversationState.SPEAKING)
            },
            setSuppressAutoListen = { value -> suppressAutoListen = value },
            speak = { sentence ->
                tts.speak(
                    sentence,
                    abandon = { bargeInEpoch.movedOn(epoch) }
                )
            }
        )
    }

    fun forceAddGrocery(item: String) {
        groceryPendingConfirmation = null
        // Taken before launching, so any later call invalidates this one even if its coroutine
        // finishes first.
        val myGen = generationId.incrementAndGet()
        responseAllowed = false

        viewModelScope.launch {
            forceAddGrocery(item, myGen)
            // If another call has advanced generationId since this one started, this result is
            // stale, so responses stay disallowed and nothing is spoken.
            if (generationId.get() != myGen) {
                return@launch
            }
            responseAllowed = true
            val success = str(R.string.companion_grocery_duplicate_added, item)
            addAndSpeak(success)
        }
    }

    fun dismissGroceryConfirmation() {
        groceryPendingConfirmation = null
        addAndSpeak(str(R.string.companion_grocery_confirmation_dismissed))
    }

    // Applies the grocery actions carried by a companion reply and returns a message
    // to show the user, or null when nothing needs to be said.
    internal suspend fun applyGroceryActions(reply: CompanionReply, userText: String): String? {
        if (!featureFlags.groceryEnabled) return null

        // Grocery adds → return a confirmation built from what was actually written.
        if (reply.groceryItems.isNotEmpty()) {
            // An exception counts as nothing written, so it ends in the add-failed message.
            val r = runCatching { addGroceryItemsReporting(reply.groceryItems) }
                .getOrDefault(GroceryAddResult(emptyList(), emptyList()))
            val sep = str(R.string.companion_and_separator)
            val mergedPart = r.merged.joinToString(sep) {
                str(R.string.companion_grocery_merged_item, it.first, it.second)
            }
            // Branch order matters: merged-only, merged plus added, nothing written (lists the
            // requested names as failed), and a plain add returns null.
            return when {
                r.merged.isNotEmpty() && r.added.isEmpty() -> "$mergedPart."
                r.merged.isNotEmpty() -> str(R.string.companion_grocery_merged_and_added,
                    mergedPart, r.added.joinToString(sep))
                r.added.isEmpty() -> str(R.string.companion_grocery_add_failed,
                    reply.groceryItems.joinToString(sep) { it.productName })
                else -> null   // plain "added" case
            }
        }

        // Clear-all intent.
        if (reply.groceryClear) {
            // Failures are ignored and nothing is reported.
            runCatching { clearGroceryList() }
            return null
        }

        // Remove intent — a "remove X" should never silently succeed
        // when the item isn't on the list.
        reply.groceryRemove?.let { entity ->
            val removed = runCatching { removeGroceryItem(entity, reply.groceryRemoveQuantity) }.getOrDefault(false)
            return if (!removed) str(R.string.companion_grocery_not_on_list, entity) else null
        }

        // Only one intent is handled per reply: adds win over clear, remove, update and the
        // offline heuristic.
        reply.groceryUpdate?.let { update ->
            val updated = runCatching { updateGroceryItem(update) }.getOrDefault(false)
            return if (!updated) str(R.string.companion_grocery_update_not_on_list, update.productName) else null
        }

        // Free-text parsing runs only for offline replies that carried no structured grocery
        // action.
        if (reply.isOffline) {
            runCatching { addHeuristicGroceryItems(userText) }
        }
        return null
    }

    // The items the host said yes to go on the list; the answer says whether they did.
    private suspend fun confirmGroceryItems(items: List<StructuredGroceryItem>) {
        val r = runCatching { addGroceryItemsReporting(items) }
            .getOrDefault(GroceryAddResult(emptyList(), emptyList()))
        addAndSpeak(
            if (r.isEmpty) str(R.string.companion_grocery_add_failed,
                items.joinToString(str(R.string.companion_and_separator)) { it.productName })
            else str(R.string.companion_grocery_added)
        )
    }

    // Add the grocery items to the active list (creating one if needed) and report what was merged vs added.
    internal suspend fun addGroceryItemsReporting(items: List<StructuredGroceryItem>): GroceryAddResult {
        val dao = NareaDatabase.get(ctx).groceryDao()
        var list = dao.getActiveList()
        // Insert a fresh list, then re-read it to get its id.
        if (list == null) {
            dao.insertList(GroceryList())
            list = dao.getActiveList()
        }
        // If no list exists even after the insert, the empty result makes the caller report every
        // item as failed.
        val listId = list?.id ?: return GroceryAddResult(emptyList(), emptyList())
        return dao.addGroceryItems(listId, items)
    }

    private suspend fun removeGroceryItem(productName: String, quantity: Int? = null): Boolean {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list nothing is removed and false is returned.
        val list = dao.getActiveList() ?: return false
        return dao.removeGroceryItem(list.id, productName, quantity)
    }

    private suspend fun clearGroceryList() {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list this silently does nothing.
        val list = dao.getActiveList() ?: return
        dao.clearItems(list.id)
    }

    private suspend fun updateGroceryItem(update: com.pritevo.app.companion.GroceryUpdateAction): Boolean {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list the update is not applied and false is returned.
        val list = dao.getActiveList() ?: return false
        return dao.updateGroceryQuantity(
            list.id, update.productName, update.quantity,
        )
    }

    /**
     * Builds a confirmation-style question from the stalled utterance. The grocery items are
     * parsed (a parse failure counts as no items) and their labels handed to the phrasing
     * helper; if that yields no question, the trimmed utterance is echoed back instead.
     */
    internal fun rephraseForStalling(utterance: String): String {
        // A parse failure counts as no items, so a stalled turn still gets a question or an echo
        // instead of an exception.
        val items = kotlin.runCatching {
            com.pritevo.app.grocery.GroceryViewModel.parseGroceryItems(utterance)
        }.getOrDefault(emptyList())
        return com.pritevo.app.grocery.GroceryPhrasing.confirmationQuestion(
            buildList<String> {
                for (item in items) {
                    add(item.itemLabel)
                }
            },
        ) ?: str(R.string.companion_stall_echo, utterance.trim())
    }

    /**
     * Recognises questions about what the companion is (e.g. whether it is a robot or a person)
     * and returns the canned identity answer; returns null for any other message.
     */
    private fun identityAnswerFor(message: String): String? {
        // Lowercasing with Locale.ROOT and trimming end punctuation and spaces lets "Ben je een
        // robot?" match the \b-bounded patterns below.
        val text = message.lowercase(Locale.ROOT).trim('.', '!', '?', ' ')
        val isIdentityQuestion = Regex("\\b(wat|wie)\\s+ben(t)?\\s+(je|jij|u)\\b").containsMatchIn(text) ||
            Regex("\\bben\\s+(je|jij|u)\\s+(een|geen)\\s+(robot|computer|ai|kunstmatige intelligentie|app|programma|mens|echt(e)?( persoon)?)\\b").containsMatchIn(text)
        if (!isIdentityQuestion) return null
        return str(R.string.companion_identity_answer)
    }

    private fun isShowGroceryListQuery(text: String): Boolean {
        val lower = text.lowercase()

        val hasShowVerb =
            lower.contains("weergeven") ||
                lower.contains("laten zien") ||
                lower.contains("tonen") ||
                lower.contains("voorlezen") ||
                lower.contains("lees") ||
                lower.contains("wat is") ||
                lower.contains("wat staat") ||
                lower.contains("wat zijn") ||
                lower.contains("wat zit") ||
                lower.contains("overzicht") ||
                lower.contains("wat heb ik")

        val hasList =
            lower.contains("boodschappenlijst") ||
                lower.contains("boodschappen") ||
                lower.contains("winkelwagen") ||
                lower.contains("winkelmand")

        // Both a show verb and a list word are needed. Matching is by substring, so each term also
        // fires inside longer words.
        return hasShowVerb && hasList
    }

    private suspend fun speakGroceryList() {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        val list = dao.getActiveList()

        // No active list and an empty active list get different replies.
        if (list == null) {
            addAndSpeak(str(R.string.companion_grocery_list_empty_new))
            return
        }

        val items = dao.getItems(list.id)
        if (items.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_list_empty))
            return
        }

        // Items named "melk" and "brood" become "melk, brood".
        val itemNames = items.joinToString(", ") { it.name }
        val response = str(R.string.companion_grocery_list_contents, itemNames)
        addAndSpeak(response)
    }

    private fun isSendGroceryListQuery(text: String): Boolean {
        val lower = text.lowercase()
        val hasSendVerb =
            lower.contains("stuur") ||
                lower.contains("verstuur") ||
                lower.contains("deel") ||
                lower.contains("doorsturen")
        val hasList =
            lower.contains("boodschappenlijst") ||
                lower.contains("boodschappen") ||
                lower.contains("winkelwagen") ||
                lower.contains("winkelmand")
        // Both a send verb and a list word are needed, as in isShowGroceryListQuery.
        return hasSendVerb && hasList
    }

    // ═══════════════════════════════════════════
    // Grocery: send list to family
    // ═══════════════════════════════════════════

    private suspend fun sendGroceryListToFamily() {
        val db = NareaDatabase.get(ctx)
        val dao = db.groceryDao()
        val list = dao.getActiveList()
        if (list == null) {
            addAndSpeak(str(R.string.companion_grocery_list_empty_new))
            return
        }
        val items = dao.getItems(list.id)
        if (items.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_list_empty))
            return
        }
        val householdId = HouseholdSession.householdId(ctx)
        if (householdId == null) {
            addAndSpeak(str(R.string.companion_grocery_send_not_connected))
            return
        }
        // A failed circle request is treated like a household with no family members.
        val circle = runCatching { api.circle(householdId) }.getOrNull()
        // Members with the "parent" role never receive the list.
        val members = circle?.members?.filter { it.role != "parent" } ?: emptyList()
        if (members.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_send_no_family))
            return
        }
        val itemLabels = items.map { it.displayLabel() }
        // Each send is wrapped separately, so one failing member does not stop the others.
        val sentCount = members.count { member ->
            runCatching { api.sendGroceryList(householdId, member.id, itemLabels) }.isSuccess
        }
        if (sentCount == 0) {
            addAndSpeak(str(R.string.companion_family_message_failed))
            return
        }
        // Mark sent
        dao.markSent(list.id, members.first().id)
        addAndSpeak(str(R.string.companion_grocery_sent))
    }

    // ═══════════════════════════════════════════
    // Grocery: local query + heuristic detection
    // ═══════════════════════════════════════════

    private fun isRemoveGroceryQuery(text: String): Boolean {
        // Locale.ROOT keeps lowercasing the same whatever the device language.
        val lower = text.lowercase(Locale.ROOT)
        val clearAll = lower.contains("leegmaken") || lower.contains("wis alles") ||
            lower.contains("verwijder alles") || lower.contains("haal alles weg")
        val removeSignal = lower.contains("verwijder") || lower.contains("haal") ||
            lower.contains("wis") || lower.contains("niet meer nodig") ||
            lower.contains("afhalen") || lower.contains("schrappen")
        // Removal words like "haal" or "wis" are common, so they only count when the text also
        // mentions the list or groceries; the clear-all phrases count on their own.
        return clearAll || (removeSignal && (lower.contains("lijst") || lower.contains("boodschap")))
    }

    private suspend fun addHeuristicGroceryItems(text: String) {
        // Show and remove requests often name products too, so they are filtered out first;
        // otherwise the parser would offer to add those products.
        if (isShowGroceryListQuery(text)) return
        if (isRemoveGroceryQuery(text)) return
        val items = GroceryViewModel.parseGroceryItems(text)
        if (items.isEmpty()) return
        // A null question means nothing is asked and nothing is left pending.
        val q = GroceryPhrasing.confirmationQuestion(items.map { it.itemLabel }) ?: return
        // Set before speaking, so the user's next reply is read against these items.
        pendingGroceryConfirmItems = items
        addAndSpeak(q)
    }

    // ═══════════════════════════════════════════
    // Interview step: user answers age label
    // ═══════════════════════════════════════════

    fun respondToInterviewAge(ageLabel: String) {
        ActivityTracker.log(ctx, "BUTTON_TAP")
        messages.add(ChatMessage(fromUser = true, text = ageLabel))
        ctx.getSharedPreferences("personality_onboarding", android.content.Context.MODE_PRIVATE)
            .edit().putString("age_label", ageLabel).apply()
        OnboardingPreferences.markInterviewDone(ctx)
        interviewStep = null
        MemoryQuestionSession.markAsked()
        addAndSpeak(str(R.string.companion_interview_age_done))
    }

    // ═══════════════════════════════════════════
    // Inactivity check
    // ═══════════════════════════════════════════

    internal fun fireInactivityCheckIn() {
        // A blank profile name gives an empty suffix; otherwise the suffix is ", " followed by the
        // name.
        val name = Profile.name(ctx).let { if (it.isBlank()) "" else ", $it" }
        val msg = str(R.string.companion_inactivity_checkin, name)
        addAndSpeak(msg)
        inactivityCheckActive = true

        // If no reply within 30 minutes, send a wellness alert
        val timeoutRunnable = Runnable {
            inactivityCheckActive = false
            // Cleared once the timeout has run, so a later reply has no stale callback to cancel.
            inactivityTimeoutRunnable = null
            InactivityCheckManager.clearCheck()
            sendWellnessAlert()
        }
        inactivityTimeoutRunnable = timeoutRunnable
        // 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        inactivityHandler.postDelayed(timeoutRunnable, 30 * 60 * 1000L)
    }

    fun respondToInactivityCheck() {
        // Cancels the pending timeout so no wellness alert follows a reply.
        inactivityTimeoutRunnable?.let { inactivityHandler.removeCallbacks(it) }
        inactivityTimeoutRunnable = null
        inactivityCheckActive = false
        InactivityCheckManager.clearCheck()
        // Recorded as handled for today even though no alert was sent.
        InactivityCheckManager.markAlertSentToday(ctx)
        addAndSpeak(str(R.string.companion_inactivity_ack))
    }

    private fun sendWellnessAlert() {
        WellnessAlertSender.send(ctx)
    }

    fun recordWellnessScreenOn() = wellnessManager.recordScreenOn()

    // ═══════════════════════════════════════════
    // Time slot
    // ═══════════════════════════════════════════

    fun updateTimeSlot() {
        currentTimeSlot = TimeSlot.current()
        // With no current slot the label is empty.
        currentSlotLabel = currentTimeSlot?.let { str(it.labelRes) } ?: ""
    }

    // ========== MEDICATION & ADHERENCE ==========

    fun loadHealthData() {
        healthDataJob = viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            try {
                val today = LocalDate.now()

                // Active medications are only read with the user's health consent.
                val allActive = if (HealthConsent.allowsHealth(ctx)) {
                    db.healthDao().getActiveMedications()
                } else emptyList()
                // Without health consent allActive is empty, so every list below stays empty and
                // exhausted is false, whatever takenIds holds.
                val takenIds = db.healthDao().getTakenMedicationIds(today).toSet()
                val now = LocalDateTime.now()
                fun startAt(m: Medication) =
                    MedicationStartTimes.startAt(ctx, m.id)

                // Medications due today; feeds both the medication lists and the dose cards.
                val slotMeds = allActive.filter {
                    MedicationSchedule.isDueToday(it.timeOfDay, now, startAt(it))
                }
                // Logs without a takenTime are dropped here, so openDoses and allBegunTaken never
                // see them.
                val logsByMed = mutableMapOf<Int, List<IntakeLog>>()
                for (m in slotMeds) {
                    logsByMed[m.id] = db.healthDao().getTakenLogs(m.id, today)
                        .mapNotNull { lg -> lg.takenTime?.let { IntakeLog(lg.scheduledTime, it) } }
                }
                // Built from the same slotMeds as logsByMed, so every card has a log list,
                // possibly empty.
                val cards = slotMeds.map { DoseCards.Med(it.id, it.timeOfDay, startAt(it)) }
                val open = DoseCards.openDoses(cards, logsByMed, now)
                val medById = slotMeds.associateBy { it.id }
                // Open doses whose medication is not in slotMeds are dropped by mapNotNull.
                todaysDoses = open.mapNotNull { k -> medById[k.medicationId]?.let { DoseCardItem(k, it) } }

                // Slot meds with a still open (e.g. skipped) dose appear in the
                // pending list; only fully closed doses count as taken.
                val openIds = open.map { it.medicationId }.toSet()
                todaysMedications = slotMeds.filter { it.id in openIds }
                // A medication with no open dose and no taken entry for today lands in neither
                // list.
                takenMedications = slotMeds.filter { it.id !in openIds && it.id in takenIds }

                val adherence = db.healthDao().getDailyAdherence(today)
                // A day with no adherence row shows as 0 percent.
                adherencePercentage = adherence?.percentage ?: 0

                todaysSteps = DailySteps(today, stepsCounter.todaySteps)

                // Congratulations only once every medication scheduled for today is taken.
                val allTodaysIds = db.healthDao().getTakenMedicationIds(today).toSet()

                // Only medications with a recognized time slot and at least one slot today
                // count; a scheduled med never taken still prevents the celebration.
                val allTakenForToday = allActive.filter { med ->
                    med.timeOfDay.split(",")
                        .map { it.trim() }
                        .any { TimeSlot.forTimeOfDay(it) != null } &&
                        MedicationSchedule.slotsToday(med.timeOfDay, today, startAt(med)).isNotEmpty()
                }
                // Re-derived from the database on each refresh, so adding a medication flips
                // this false and re-enables the congratulatory animation.
                val exhausted = allTakenForToday.isNotEmpty() &&
                    allTakenForToday.all { it.id in allTodaysIds } &&
                    DoseCards.allBegunTaken(cards, logsByMed, now)
                // The flag lives only in this view model instance, so a new instance can show the
                // celebration again the same day; it resets only when a refresh finds the day no
                // longer exhausted.
                if (exhausted && !congratulationsShownToday) {
                    congratulationsShownToday = true
                    showCongratulations = true
                    // Track the Job so a re-fired congrats event cannot leave two armed
                    // dismiss timers.
                    congratsDismissJob?.cancel()
                    // Launched in viewModelScope, so a pending dismiss timer is cancelled along
                    // with the view model.
                    congratsDismissJob = viewModelScope.launch {
                        clearCongratulationsAfterDelay()
                    }
                } else if (!exhausted) {
                    // No longer exhausted (e.g. a new medication was added): re-arm so the
                    // undone medication can trigger the celebration when it is finally taken.
                    congratulationsShownToday = false
                }
            } catch (e: Exception) {
                // Keep current data
            }
        }
    }

    /**
     * Checks for pending proactive interactions that were deferred.
     */
    fun checkPendingProactiveInteractions() {
        viewModelScope.launch {
            checkPendingProactiveInteractionsAsync()
        }
    }

    // Bij het openen van de app: verlopen deferred triggers opruimen, wachtende proactieve
    // interacties hervatten en anders de uitgestelde ochtendcheck-in afspelen.
    private suspend fun checkPendingProactiveInteractionsAsync() {
        // Re-entry guard: while an interaction is already held, nothing runs, not even the expiry
        // sweep below.
        if (pendingProactiveInteraction != null) return
        val db = NareaDatabase.get(ctx)
        val interactionDao = db.proactiveInteractionDao()
        val triggerDao = db.triggerCandidateDao()
        // One timestamp for the whole pass, so expiry, quiet and replay checks all judge the same
        // moment.
        val now = System.currentTimeMillis()

        // Verlopen deferred triggers op EXPIRED zetten en hun melding intrekken.
        for (trigger in triggerDao.deferredCandidates()) {
            if (DeferredTriggerRecheckWorker.sweepExpires(
                    trigger.sourceType, trigger.validUntil, trigger.scheduledAt, now,
                )
            ) {
                triggerDao.upsert(trigger.copy(status = TriggerStatus.EXPIRED))
                CheckNotification.cancel(ctx, trigger.id)
            }
        }

        // Veiligheidsnet: gevuurde interacties die nooit een uitkomst kregen laten verlopen;
        // een fout hierbij wordt genegeerd.
        runCatching { InteractionTimeoutSweeper.sweep(ctx, now) }

        for (interaction in interactionDao.awaitingResponse()) {
            // An interaction whose trigger row is gone is skipped but stays awaiting, so it is met
            // again on each open.
            val trigger = triggerDao.get(interaction.triggerId) ?: continue
            val quiet = QuietGuard.check(
                ctx, trigger.sourceType, now, trigger.scheduledAt, trigger.sourceReferenceId,
                true,
            )
            if (quiet.quiet) {
                runCatching {
                    DecisionLog.record(
                        ctx, DecisionLog.appOpenSkippedQuiet(trigger.sourceType.name, quiet.reason ?: "stil"),
                    )
                }
                // Quiet skips do not resolve the interaction; it stays awaiting for a later open.
                continue
            }
            // Opt-outs gelden ook voor dit pad. Geblokkeerd = de interactie wordt dismissed,
            // zodat hij niet bij elke volgende app-open opnieuw wordt opgepakt.
            val blocked = runCatching { DomainOptOut.blocks(ctx, trigger.sourceType, trigger.spokenMessage) }
                .getOrDefault(false)
            if (blocked) {
                runCatching {
                    // If resolving fails, the interaction is still awaiting and is retried on the
                    // next open.
                    interactionDao.resolve(interaction.id, "trigger.dismiss", null, now)
                }
                continue
            }
            // Tijdens een telefoongesprek niet spreken: de interactie blijft wachten en wordt
            // bij de volgende app-open opnieuw opgepakt.
            if (PhoneBusy.isInCall(ctx)) {
                runCatching { DecisionLog.record(ctx, DecisionLog.deferredBusy(trigger.sourceType.name, true)) }
                continue
            }

            // Check-ins met keuze-opties gaan via de overlay in plaats van de chat.
            if (trigger.interactionOptions.isNotEmpty()) {
                // Set before launching the overlay; pendingProactiveInteraction stays null, and
                // any later awaiting interactions wait for another open.
                proactiveHandoffActive = true
                ProactiveOverlayActivity.launchForSpokenNotification(ctx, trigger.id)
                return
            }

            // Een afspraakcheck krijgt een bericht dat opnieuw wordt opgebouwd vanaf het moment
            // van openen. Is de afspraak inmiddels begonnen dan valt hij stil, zonder bericht.
            var spoken = trigger.spokenMessage
            if (trigger.sourceType == TriggerSourceType.APPOINTMENT) {
                val commitment = trigger.sourceReferenceId
                    ?.let { db.commitmentDao().getById(it) }
                spoken = AppointmentTriggerSource.replayMessage(
                    trigger, commitment?.description, commitment?.dueAt, now,
                ) ?: run {
                    Log.i(TAG, "afspraak al begonnen, niet meer in de chat: ${trigger.id}")
                    continue
                }
            }
            // Held even when the text is not re-added, so the guard at the top stops further
            // passes.
            pendingProactiveInteraction = interaction to trigger
            // Al in de chat (lokaal in dit proces, overleeft kill niet):
            // niet opnieuw typen bij elke app-open. De pending-interactie blijft
            // voor straks.
            val alreadyShown = messages.any { !it.fromUser && it.text == spoken }
            if (!alreadyShown) addAndSpeak(spoken)
            return
        }

        // Geen wachtende interactie: de uitgestelde ochtendcheck-in afspelen als die klaarstaat
        // en er geen interview loopt.
        if (interviewStep == null && PendingMorningWellnessCheckIn.consume(ctx)) {
            val unanswered = sleepQuestionAlreadyInChat()
            val alreadyAnswered = sleepTopicAnsweredRecently(interactionDao, triggerDao, now)
            if (MorningCheckOwner.mayReplay(unanswered, alreadyAnswered)) {
                // A name "X" gives ", X"; a blank name gives "", so the greeting has no dangling
                // comma.
                val name = Profile.name(ctx).let { if (it.isBlank()) "" else ", $it" }
                // Without a finished interview the welcome replaces the greeting and sleep
                // question, and the interview starts at AGE.
                if (!OnboardingPreferences.isInterviewDone(ctx)) {
                    addAndSpeak(str(R.string.companion_morning_welcome_interview, name))
                    interviewStep = InterviewStep.AGE
                } else {
                    addAndSpeak(randomMorningGreeting(name))
                    addAndSpeak(randomSleepQuestion())
                }
            }
        }
    }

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
                MorningWakeRhythmPublisher(scheduler)()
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

    /**
     * Tik op "ingenomen" op de medicijnkaart: opent eerst een ongedaan-maken-venster. Pas als dat
     * verloopt zonder ongedaan maken wordt de inname echt vastgelegd.
     */
    fun requestMedicationTaken(dose: DoseKey) {
        // The watcher is started only on the first tap, so repeated taps never stack a second
        // collector.
        if (intakePendingWatch == null) {
            intakePendingWatch = viewModelScope.launch {
                intakeUndo.pending.collect(PendingIntakeCollector(this@CompanionViewModel))
            }
        }
        val started = intakeUndo.start(
            dose,
            onCommitted = { recorded ->
                if (recorded) {
                    // The intake is only written when the window closes with recorded true.
                    viewModelScope.launch { RecordedDoseAnnouncer(this@CompanionViewModel, dose)() }
                }
            },
            onAlreadyCovered = {
                viewModelScope.launch { MedicationAlreadyNotedSpeaker(this@CompanionViewModel)() }
            },
        )
        // A refused window logs nothing.
        if (!started) return
        // Logging failures are swallowed so they cannot break the tap.
        runCatching {
            DecisionLog.record(
                ctx,
                "medicijnkaart: inname getikt (${dose.slotTime}), venster ongedaan maken open",
            )
        }
    }

    fun undoMedicationTaken(dose: DoseKey) {
        if (!intakeUndo.undo(dose)) return
        runCatching {
            DecisionLog.record(ctx, "medicijnkaart: inname ongedaan gemaakt, niets vastgelegd")
        }
    }

    /**
     * Legt een inname vast. Met [triggerScheduledAt] wordt de specifieke dosis van die herinnering
     * vastgelegd; lukt het niet die dosis te bepalen, dan valt het terug op een gewone inname.
     */
    fun markMedicationTaken(medicationId: Int, triggerScheduledAt: Long? = null) {
        viewModelScope.launch {
            val db = NareaDatabase.get(ctx)
            if (triggerScheduledAt != null) {
                // A failed lookup counts as an unknown time of day, so the dose cannot be resolved
                // and the plain record below runs instead.
                val timeOfDay = runCatching {
                    db.healthDao().getMedicationById(medicationId)?.timeOfDay
                }.getOrNull()
                val dose = timeOfDay?.let {
                    DoseKey.ofTrigger(medicationId.toString(), it, triggerScheduledAt)
                }
                if (dose != null) {
                    val result = MedicationTakenRecorder.recordDose(
                        ctx,
                        medicationId,
                        slot = dose.slot,
                        date = dose.date,
                    )
                    if (result is IntakeResult.Recorded) {
                        showMedicationRecorded(result.medication)
                    } else if (result is IntakeResult.AlreadyRecorded) {
                        addAndSpeak(str(R.string.companion_medication_already_noted))
                    }
                    // Returning here keeps the plain record below from logging the same intake a
                    // second time, even when the result is neither Recorded nor AlreadyRecorded.
                    return@launch
                }
            }
            // A null result shows nothing.
            val med = MedicationTakenRecorder.record(ctx, medicationId) ?: return@launch
            showMedicationRecorded(med)
        }
    }

    /**
     * Wanneer de client inneming meldt: geef bevestiging en vier als dit de laatste
     * ACTIEF geplande dosis was.
     */
    suspend fun showMedicationRecorded(med: Medication) {
        val db = NareaDatabase.get(ctx)
        val today = LocalDate.now()

        // Nieuwe inname geregistreerd — herlaad de gezondheidsstatistieken
        val congratulatedBefore = congratulationsShownToday
        loadHealthData()
        healthDataJob?.join()

        // Dagvoortgang in procenten; zonder gegevens 0.
        val adherence = db.healthDao().getDailyAdherence(today)
        adherencePercentage = adherence?.percentage ?: 0

        addAndSpeak(str(R.string.companion_medication_taken, med.name))

        // Een mini-beloning, alleen als ALLE actief geplande innames (met een
        // bekend dagdeel) voor vandaag zijn afgemeld, er geen doses meer open
        // staan en de felicitatie vandaag nog niet getoond is.
        val takenIds = db.healthDao().getTakenMedicationIds(today).toSet()
        // Medication whose timeOfDay maps to no TimeSlot is left out, so it never blocks the
        // reward.
        val planned = db.healthDao().getActiveMedications()
            .filter { TimeSlot.forTimeOfDay(it.timeOfDay) != null }
        // Without isNotEmpty, a day with no planned medication would pass all() and trigger the
        // reward.
        val allTaken = planned.isNotEmpty() && planned.all { it.id in takenIds }
        // The flag lives only in this ViewModel and is never reset here, so the reward fires at
        // most once per instance, even across days.
        if (allTaken && todaysDoses.isEmpty() && !congratulatedBefore) {
            congratulationsShownToday = true
            showCongratulations = true
            addAndSpeak(str(R.string.companion_medication_all_taken))
            // Cancelling first leaves at most one pending timer able to hide the banner.
            congratsDismissJob?.cancel()
            congratsDismissJob = viewModelScope.launch {
                delay(CONGRAT_DISMISS_MS)
                showCongratulations = false
            }
        }
    }

    /**
     * Start een rustperiode als het antwoord daarom vraagt (`restRequest == "start"`).
     * True als het verzoek hier is afgehandeld; false om verder te gaan met de
     * gewone stil-periode-lijn.
     */
    private fun openHostRest(reply: CompanionReply): Boolean {
        if (reply.restRequest != "start") return false
        // Fire-and-forget op IO; een fout wordt alleen gelogd.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.applyRest(ctx, reply.restRequest, reply.restUntilIso)
            } catch (e: Throwable) {
                DecisionLog.record(ctx,
                    DecisionLog.quietNotOpened(e.message ?: e.javaClass.simpleName))
            }
        }
        // True means the rest was dispatched, not applied, because the launch returns before
        // applyRest runs.
        return true
    }

    private fun openQuietWindow(reply: CompanionReply) {
        // A rest request takes precedence; once it is handled, the quiet fields of the same reply
        // are ignored.
        if (openHostRest(reply)) return
        // Expliciet openen (start) of sluiten (end) van een stille periode.
        val quietRequest = reply.quietRequest
        if (quietRequest == "start") { openHostQuiet(reply); return }
        if (quietRequest == "end") { closeHostQuiet(); return }
        val untilIso = reply.quietUntilIso ?: return
        // Zonder (of met lege) reden valt het label terug op "een afspraak".
        val reason = reply.quietReason?.takeIf { it.isNotBlank() } ?: "een afspraak"
        // De periode loopt van nu tot het opgegeven eindtijdstip.
        val parsedUntil = parseLocalIsoToEpoch(untilIso) ?: return   // onbekend formaat
        val untilMs = parsedUntil
        // Read once so the window start, createdAt and the journal's start time all match.
        val nowMs = System.currentTimeMillis()
        // Onwaarschijnlijke vensters worden genegeerd.
        if (!isPlausibleQuietWindow(untilMs, nowMs)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val db = NareaDatabase.get(ctx)
                db.quietWindowDao().upsert(
                    QuietWindow("quiet_${UUID.randomUUID()}",
                        startAt = nowMs, endAt = untilMs,
                        reason = reason, createdAt = nowMs))
                // Best-effort een notitie in het dossier (categorie medical).
                val who = (Profile.name(ctx).ifBlank { "" }).ifBlank { "De bewoner" }
                val from = formatClock(nowMs)
                val until = formatClock(untilMs)
                // The quiet window is already stored by now, so with no household it stays active
                // and only the journal note is skipped.
                val hid = HouseholdSession.householdId(ctx) ?: return@launch
                api.addJournalEvent(hid, "medical",
                    "$who was van $from tot $until bij $reason.")
            } catch (e: Throwable) {}
        }
    }

    // ---- Host quiet-window integration ------------------------------

    private fun openHostQuiet(reply: CompanionReply) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.apply(
                    context = ctx,
                    quietRequest = "start",
                    quietUntilIso = reply.quietUntilIso,
                    quietReason = reply.quietReason,
                )
            } catch (t: Throwable) {
                // Falls back to the exception class name when the message is null.
                DecisionLog.record(
                    ctx,
                    DecisionLog.quietNotOpened(t.message ?: t.javaClass.simpleName),
                )
            }
        }
    }

    private fun closeHostQuiet() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.apply(
                    context = ctx,
                    quietRequest = "end",
                    quietUntilIso = null,
                    quietReason = null,
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 24-hour clock in the device zone, e.g. 14:05 rather than 2:05.
     */
    private fun formatClock(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun parseLocalIsoToEpoch(iso: String): Long? = try {
        // An offset after '+' or a trailing 'Z' is cut off and the wall-clock time is read in the
        // device zone; a '-' offset stays in, parsing fails and null is returned.
        LocalDateTime.parse(iso.trim().substringBefore('+').substringBefore('Z').trim())
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    } catch (_: Throwable) {
        null
    }

    private fun deliverFamilyMessage(message: String) {
        // Without a household, the message is not sent and the user is told.
        val householdId = HouseholdSession.householdId(ctx)
        if (householdId == null) {
            addAndSpeak(str(R.string.companion_family_message_not_paired))
            return
        }
        viewModelScope.launch {
            try {
                api.sendHostMessage(householdId, message)
            } catch (_: Throwable) {
                addAndSpeak(str(R.string.companion_family_message_failed))
            }
        }
    }

    private fun openDialer(
        target: String,
        channel: String? = null,
    ) {
        // Emergency targets are routed before the self check and the WhatsApp branch, so they
        // always reach dialEmergency whatever channel was asked for.
        when (val r = EmergencyDial.route(target)) {
            is EmergencyDial.Route.Emergency -> {
                ReplyActions.dialEmergency(ctx, r.number)
                return
            }

            else -> {}
        }
        // Calling oneself ends here with nothing spoken.
        if (CompanionIdentity.isSelf(ctx, target)) return
        // Un « appel WhatsApp » : ouvre l'appel dans WhatsApp s'il y a un contact
        // WhatsApp sous ce nom. Sinon, ou si WhatsApp ne s'ouvre pas, on le dit
        // avant de passer au compositeur ordinaire.
        if (channel.equals("whatsapp", ignoreCase = true)) {
            // Returns only if WhatsApp starts; with no WhatsApp contact or a failed start, the
            // spoken notice follows and the ordinary dialer is still opened.
            ContactsLookup.findWhatsAppCall(ctx, target)?.let { data ->
                val intent = Intent(Intent.ACTION_VIEW, data)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ExternalActivityGuard.markLaunchingExternalActivity()
                runCatching {
                    ctx.startActivity(intent)
                }.onSuccess { return }
            }
            addAndSpeak(str(R.string.companion_call_no_whatsapp, target))
        }
        // The Emergency case has already returned above; its branch only keeps this when
        // exhaustive.
        val number = when (val r = EmergencyDial.route(target)) {
            is EmergencyDial.Route.Number -> r.number
            is EmergencyDial.Route.Lookup -> ContactsLookup.findNumber(ctx, r.name)
            is EmergencyDial.Route.Emergency -> r.number
        }
        if (number == null) {
            addAndSpeak(str(R.string.companion_call_no_number, target))
            return
        }
        // ACTION_DIAL : remplit le compositeur, l'appui reste à l'utilisateur.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ExternalActivityGuard.markLaunchingExternalActivity()
        // A failure to open the dialer is dropped without any spoken message.
        runCatching {
            ctx.startActivity(intent)
        }
    }

    private suspend fun memoryQuestionForNewConversation(): String? {
        // Only one pending prompt at a time: any open question, interview or confirmation means no
        // memory question is offered.
        if (pendingMemoryQuestion != null || interviewStep != null) return null
        if (pendingMemoryId != null || pendingGroceryConfirmItems != null) return null
        if (pendingAgendaConfirmItem != null || pendingProactiveInteraction != null) return null
        val question = MemoryQuestionPicker.pick(
            memoryStore,
            NareaDatabase.get(ctx).memoryCandidateDao(),
            System.currentTimeMillis(),
        ) ?: return null
        pendingMemoryQuestion = question
        return question.text
    }

    private fun answerPendingMemoryQuestion(trimmed: String): Boolean {
        val question = pendingMemoryQuestion ?: return false
        // Cleared before the yes/no check, so a reply that is neither drops the question and
        // returns false for normal handling.
        pendingMemoryQuestion = null
        val value = matchesYesNo(trimmed) ?: return false
        thinking = false
        viewModelScope.launch {
            val outcome = MemoryQuestionPicker.answer(memoryStore, question, value)
            addAndSpeak(str(outcome.reply))
        }
        return true
    }

    fun addAndSpeak(text: String) {
        messages.add(ChatMessage(fromUser = false, text = text))
        // This is set before speech starts, so it already reflects the new text while it is being
        // spoken.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(text)
        // Speech runs in the background; saving does not wait for it to finish.
        viewModelScope.launch { tts.speak(text) }
        saveMessages()
    }
    fun speak(text: String) { viewModelScope.launch { tts.speak(text) } }

    /**
     * A line handed in from outside the conversation (a check-in delivered in the chat): shown,
     * spoken, and reported as a comfort rung when it is one.
     */
    private suspend fun ingestMessage(text: String, spoken: String, sourceType: String, contextJson: String) =
        deliverComfortRung(this, text, spoken, sourceType, contextJson)

    // ── 会話の永続化（再起動しても残す）──
    internal fun saveMessages() {
        val arr = JSONArray()
        // Only the newest 200 messages are stored; the in-memory list is not trimmed, so older
        // ones disappear after a restart.
        messages.takeLast(200).forEach { m ->
            val o = JSONObject()
            o.put(JK_U, m.fromUser); o.put(JK_T, m.text); o.put(JK_A, m.at)
            // 表示専用は d:true で印す（通常メッセージは付けない）。
            if (m.displayOnly) o.put(JK_D, true)
            arr.put(o)
        }
        // commit() で同期保存
        prefs.edit().putString("saved_messages", arr.toString()).commit()

        // 会話ログ: 有効なときだけ、未記録分を記録する。
        if (ConversationLog.enabledFor(BuildConfig.DEBUG)) {
            val lines = messages.map { ConversationLog.ChatLine(it.fromUser, it.text, it.at) }
            ConversationLog.unloggedChatLines(lines, chatLoggedUpTo).forEach { l ->
                ConversationLog.record(ctx, "chat", if (l.fromUser) "host" else "narea", l.text)
            }
        }
        // This runs even when logging is off, so enabling logging later does not record lines that
        // were already saved.
        messages.maxOfOrNull { it.at }?.let { if (it > chatLoggedUpTo) chatLoggedUpTo = it }
    }

    private fun loadSavedMessages() {
        // With no saved history, chatLoggedUpTo stays 0.
        val raw = prefs.getString("saved_messages", null) ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // d（displayOnly）が無い保存分は false として読む。
                messages.add(ChatMessage(o.getBoolean(JK_U), o.getString(JK_T), o.getLong(JK_A), o.optBoolean(JK_D, false)))
            }
        } catch (_: Throwable) {
            // 保存データが壊れていても続行する
        }
        // 読み込んだ履歴は記録済みとして扱う。
        chatLoggedUpTo = messages.maxOfOrNull { it.at } ?: 0L
    }

    private fun clearSavedMessages() {
        // Unlike saveMessages(), this removal is written asynchronously.
        prefs.edit().remove("saved_messages").apply()
    }

    // 歩数をサーバーへ同期する。失敗は無視する。
    fun syncStepsNow() {
        // Without a household id, nothing is synced.
        val hh = HouseholdSession.householdId(ctx) ?: return
        viewModelScope.launch {
            try { StepSync.sync(ctx, api, hh) } catch (_: Throwable) { }
        }
    }

    override fun onCleared() {
        stepsCounter.stop()
        HouseholdSession.householdId(ctx)?.let { hh ->   // 終了時の最新歩数を送る
            CoroutineScope(Dispatchers.IO).launch {
                try { StepSync.sync(ctx, api, hh) } catch (_: Throwable) { }
            }
        }
        wellnessManager.stop()
        tts.shutdown()
        speech.shutdown()
        memoryEmbedder.close()
        super.onCleared()
    }

    private companion object {
        private const val TAG = "CompanionVM"
        private const val STT_TAG = "STT"

        /** How long to wait for the SOS message utterance before using the default. */
        const val SOS_MESSAGE_TIMEOUT_MS = 15_000L

        /** How long the "sent" confirmation shows before the SOS is dismissed. */
        const val SOS_RESET_MS = 6_000L

        /** Hoe lang de felicitatie na "alles ingenomen" zichtbaar blijft. */
        private const val CONGRAT_DISMISS_MS = 7_000L

        /*
         * These keys are stored in saved history; renaming one makes earlier saved messages fail to
         * load.
         */
        private const val JK_U = "u"
        private const val JK_T = "t"
        private const val JK_A = "a"
        private const val JK_D = "d"

        // Message budgets for the conversation and classic history windows.
        const val CONVERSATION_HISTORY_BUDGET = 24
        /**
         * Each window keeps a recency floor below its budget: 12 of 24 messages in conversation
         * mode, 8 of 14 in classic mode.
         */
        const val CLASSIC_HISTORY_BUDGET = 14
        const val CONVERSATION_HISTORY_RECENCY_FLOOR = 12
        const val CLASSIC_HISTORY_RECENCY_FLOOR = 8
    }
}

/** Default emergency message (Dutch). */
private const val DEFAULT_SOS =
    "Noodoproep. Bel mij alstublieft, ik heb hulp nodig."

/** Default emergency message (English). */
private const val DEFAULT_SOS_EN =
    "Emergency call. Please call me, I need help."

// Normalizes the casing of the assistant's name in transcriptions.
private val NAREA_SPELLING = Regex("\\bnarea\\b", RegexOption.IGNORE_CASE)

// "Let's chat" intent — detected locally, like the stop intent, so a request
// to talk is recognized without a round-trip.
val CONVERSATION_INTENT = Regex(
    listOf(
        "(zullen|laten|kunnen|gaan|willen|mogen)\\s+we\\s+((even|samen|nog|weer|straks|eens)\\s+)*((praten|babbelen|kletsen|bijpraten|spreken)|een\\s+gesprek)",
        "(ik\\s+)?wil\\s+((met\\s+je|even|graag|nog|weer|eens)\\s+)*((praten|babbelen|kletsen|bijpraten|spreken)|een\\s+gesprek)",
        "wil\\s+je\\s+((even|samen|eens)\\s+)*(praten|babbelen|kletsen|bijpraten|spreken)",
        "(even|zin\\s+om\\s+te)\\s+((praten|babbelen|kletsen|bijpraten)|een\\s+gesprek)",
        "gespreks?scherm",
        "^(start|begin|open)\\s+(een\\s+)?(chat|gesprek)$",
        "(chat|gesprek|praten)\\s+(met|naar)\\s+(narea|rea|naria|nerea)\\b",
    ).joinToString("|"),
    RegexOption.IGNORE_CASE,
)

// Day-overview intent: "wat staat er op mijn agenda", "dagoverzicht",
// "agenda van morgen".
val DAY_OVERVIEW_INTENT = Regex(
    listOf(
        "dagoverzicht",
        "wat\\s+(staat|is)\\s+er\\s+.{0,20}?\\b(agenda|dagoverzicht)\\b",
        "wat\\s+(heb|had)\\s+ik\\s+(vandaag|morgen|straks|deze\\s+week)",
        "\\b(agenda)\\s+van\\s+(vandaag|morgen)",
        "",
        // "welke afspraken heb ik vandaag" / "wat voor afspraken staan er"
        // — same intent family as "wat staat er op mijn agenda".
        "welke\\s+afspra",
        "wat\\s+voor\\s+afspra",
        // "staat er … in de agenda" / "in mijn agenda" — the subject sits
        // between "staat er" and "in de agenda".
        "staat\\s+er\\s+.{0,20}?\\bin\\s+(de|mijn)\\s+agenda",
    // An empty alternative would match every message; the blank entry is left out.
    ).filter { it.isNotEmpty() }.joinToString("|"),
    RegexOption.IGNORE_CASE,
)

// Verbs that mark a request to add something to the agenda.
private val AGENDA_ADD_VERBS = Regex(
    "\\b(zet|voeg|plan|maak|noteer|boek|schrijf)\\b",
    RegexOption.IGNORE_CASE,
)

private const val MEMORY_BLOCK_SAFETY_CAP_CHARS = 6000

private const val SOS_CANCEL_SECONDS = 7

internal val SOS_IN_PROGRESS = setOf(
    SosState.Listening, SosState.Confirming, SosState.Sending, SosState.Sent
)

// ── Pure helpers ─────────────────────────────────────────────────

/**
 * Whether input goes to guided help: only with an active session, and
 * not for an SOS phrase or while an inactivity check is running.
 */
fun routesToGuidedHelp(
    hasActiveSession: Boolean,
    isSosPhrase: Boolean,
    inactivityCheckActive: Boolean,
): Boolean = hasActiveSession && !isSosPhrase && !inactivityCheckActive

/**
 * Whether opening the conversation screen may show a greeting: not while
 * guided help is active and not when the chat was handed off.
 */
fun mayGreetOnOpen(guidedHelpActive: Boolean, chatHandedOff: Boolean = false): Boolean =
    !guidedHelpActive && !chatHandedOff

/**
 * Whether the mic hands control back to the host: only when no reply is
 * in flight and auto-listen is not suppressed.
 */
fun micReturnsToHost(replyInFlight: Boolean, suppressAutoListen: Boolean): Boolean =
    !replyInFlight && !suppressAutoListen

/**
 * Normalise the casing of the assistant's name to the canonical "Narea".
 * Keeps the rest of the message intact (only exact word-boundary matches).
 */
fun normalizeNareaSpelling(text: String): String =
    NAREA_SPELLING.replace(text, "Narea")

fun detectsConversationIntent(text: String): Boolean =
    CONVERSATION_INTENT.containsMatchIn(text.lowercase().trim(*charArrayOf()))

fun detectsDayOverviewIntent(text: String): Boolean {
    val low = text.lowercase().trim(*charArrayOf())
    // A request to add something to the agenda is not an overview request:
    // its opening verb wins.
    if (AGENDA_ADD_VERBS.containsMatchIn(low)) return false
    return DAY_OVERVIEW_INTENT.containsMatchIn(low)
}

internal fun parseDutchAge(text: String): Int? {
    val low = text.lowercase().trim().replace("-", "").replace(" ", "")
    // Direct digits first (the most reliable)
    low.toIntOrNull()?.let { if (it in 1..120) return it }

    val units = mapOf(
        "" to 1, "twee" to 2, "drie" to 3, "vier" to 4, "" to 5,
        "" to 6, "zeven" to 7, "acht" to 8, "negen" to 9,
    )
    val tens = mapOf(
        "vijftig" to 50, "zestig" to 60, "zeventig" to 70, "tachtig" to 80, "negentig" to 90,
    )

    // Pure tens ("zeventig" → 70)
    tens[low]?.let { return it }

    // Compound of a unit word and a tens word.
    for ((tWord, tVal) in tens) for ((uWord, uVal) in units) {
        if (low == uWord + "" + tWord) return tVal + uVal
    }

    // Two digits followed by "jaar", e.g. "65 jaar", searched in the original text.
    val digits = Regex("(\\d{2})\\s*jaar").find(text.lowercase())
    return digits?.groupValues?.get(1)?.toIntOrNull()
}

/**
 * Whether the memory block may be flushed on pause: only when the
 * conversation screen is not showing and the block has text.
 */
fun shouldFlushMemoryOnPause(conversationScreenShowing: Boolean, blockHasText: Boolean): Boolean =
    !conversationScreenShowing && blockHasText
