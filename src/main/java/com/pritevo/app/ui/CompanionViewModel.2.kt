package com.pritevo.app.ui

import android.app.Application
import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.NareaApp
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CloudCompanionEngine
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.companion.PersonalityLearner
import com.pritevo.app.companion.RuleBasedCompanionEngine
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.health.StepsCounter
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.ConversationBlockBuffer
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.memory.MemoryEmbedder
import com.pritevo.app.memory.MemoryExtractSync
import com.pritevo.app.memory.MemoryRetriever
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.memory.OnlineMemorySync
import com.pritevo.app.net.FeatureFlags
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.TurnGate
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.util.isOnline
import com.pritevo.app.voice.CloudSpeechManager
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.TextToSpeechManager
import com.pritevo.app.voice.TtsArbiter
import com.pritevo.app.voice.VoiceprintEncoder
import com.pritevo.app.voice.VoskSpeechManager
import com.pritevo.app.voicemessage.syncVoiceMessages
import com.pritevo.app.wellness.InactivityCheckManager
import com.pritevo.app.wellness.MorningWellnessManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    @Volatile
    private var lastSpeakerScore: Float? = null
    @Volatile
    private var lastSpeakerVerified: Boolean? = null
    @Volatile
    private var lastSpokenContainsQuestion = false
    /**
     * memoryContextProvider awaits this first and builds a context for lastUserTurnText only when
     * it is null.
     */
    private var pendingMemoryContext: Deferred<MemoryContext>? = null

    private val ctx = app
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

    private val memoryEmbedder by lazy { MemoryEmbedder(app) }
    /**
     * Returns null when the embedder yields no vector. The embedder is lazy, so it is created on
     * the first embedding rather than at construction.
     */
    private val embedText: (String) -> List<Float>? =
        { q -> memoryEmbedder.embed(q)?.toList() }
    private val turnEmbeddingCache = hashMapOf<String, FloatArray>()
    private val memoryRetriever = MemoryRetriever(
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
    private val cachedAgeBand = personalityLearner.ageBand()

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
    private val engine = HybridCompanionEngine(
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
                        timeMillis = scheduledAtUtcMillis,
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
    private val tts = CloudTtsManager(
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
    private val speech = HybridSpeechManager(
        CloudSpeechManager(
            ::onSpeechResult,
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
                ::onSpeechResult,
                { msg -> handleVoiceFailure(msg) }
            )
        },
        { isOnline(app) }
    )

    val messages = mutableStateListOf<ChatMessage>()
    var listening by mutableStateOf(false)
        private set
    var speaking by mutableStateOf(false)
        private set
    var sosState by mutableStateOf<SosState>(SosState.Idle)
        private set
    var sosCountdown by mutableStateOf(0)
        private set
    var showWelcomeBackAnimation by mutableStateOf(false)
        private set
    var thinking by mutableStateOf(false)
        private set
    var interviewStep by mutableStateOf<Int?>(null)
        private set
    var todaysMedications by mutableStateOf<List<Medication>>(emptyList())
        private set
    var takenMedications by mutableStateOf<List<Medication>>(emptyList())
        private set
    var todaysDoses by mutableStateOf<List<Medication>>(emptyList())
        private set
    var adherencePercentage by mutableStateOf(0)
        private set
    var pendingIntakeIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var todaysSteps by mutableStateOf<Int?>(null)
        private set
    var showClearChatDialog by mutableStateOf(false)
        private set
    var inactivityCheckActive by mutableStateOf(false)
        private set
    private val inactivityHandler = Handler(android.os.Looper.getMainLooper())
    var currentTimeSlot by mutableStateOf(TimeSlot.current())
        private set
    /**
     * Empty when TimeSlot.current() returns no slot.
     */
    var currentSlotLabel by mutableStateOf(currentTimeSlot?.let { str(it.labelRes) } ?: "")
        private set
    var showCongratulations by mutableStateOf(false)
        private set
    var featureFlags by mutableStateOf(FeatureFlags())
        private set
    private val prefs = app.getSharedPreferences("companion_session", android.content.Context.MODE_PRIVATE)
    var urlToOpen by mutableStateOf<String?>(null)
        private set
    var showConversationScreen by mutableStateOf(false)
        private set
    var conversationState by mutableStateOf(ConversationState.IDLE)
        private set
    private val generationId = AtomicInteger(0)
    private val bargeInEpoch = BargeInEpoch()
    var responseAllowed by mutableStateOf(true)
        private set
    var groceryPendingConfirmation by mutableStateOf<String?>(null)
        private set
    var micLevel by mutableStateOf(0f)
        private set

    private var conversationTranscript = ""

    init {
        viewModelScope.launch {
            // Each emission re-runs syncMedications so the medication lists reflect the change.
            MedicationTakenElsewhere.closed.collect {
                syncMedications()
            }
        }
        // The lambda is evaluated on each call, so callers see the current turn state. confirmBusy
        // is true while responseAllowed is false.
        ChatVisibility.setTurnState {
            TurnGate.ChatTurn(
                confirmBusy = !responseAllowed,
                sttBusy = listening,
                lastSpokenContainsQuestion = lastSpokenContainsQuestion
            )
        }
        // The lambda returns true as soon as TurnGate allows an interruption, but ingestMessage
        // runs later on Main, so true means accepted, not yet shown. When it returns false nothing
        // is ingested here.
        ChatVisibility.setInjectMessage { text, spoken, sourceType, contextJson ->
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
                val candidate = with(com.pritevo.app.proactive.CommitmentTriggerSource) { c.candidateFor() } ?: return@forEach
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

        viewModelScope.launch(Dispatchers.IO) {
            com.pritevo.app.anchor.AnchorStore(app).computeEventsAsNeeded(
                medicationDao  = NareaDatabase.get(app).healthDao(),
                locationPrefs  = com.pritevo.app.location.LocationTracker(app).prefs,
                householdPrefs = com.pritevo.app.data.HouseholdSession.prefs(app)
            )
        }

        viewModelScope.launch {
            InactivityCheckManager.checkPending.collect { pending ->
                inactivityCheckActive = pending
            }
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
            com.pritevo.app.shield.ShieldChatEvents.events.collect { line ->
                if (com.pritevo.app.shield.ShieldChatEvents.claimForDisplay(line)) ingestMessage(line)
            }
        }

        viewModelScope.launch {
            com.pritevo.app.push.ParentPushEvents.sosSeen.collect {
                ingestMessage(str(R.string.sos_seen_by_other_note))
            }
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

    private companion object
}
