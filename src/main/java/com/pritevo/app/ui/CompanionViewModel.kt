package com.pritevo.app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.companion.AgendaConfirmItem
import com.pritevo.app.companion.HybridCompanionEngine
import com.pritevo.app.companion.PersonalityLearner
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.health.StepsCounter
import com.pritevo.app.memory.MemoryContext
import com.pritevo.app.memory.MemoryQuestion
import com.pritevo.app.memory.MemoryRetriever
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.SingleOwnerArbiter
import com.pritevo.app.voice.VoiceprintEncoder
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.wellness.MorningWellnessManager
import java.util.HashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import org.json.JSONObject

// Android view model that drives the companion chat, voice, memory and reminder state.
class CompanionViewModel(app: Application) : AndroidViewModel(app) {
    internal val ctx = app
    private val prefs = app.getSharedPreferences("narea_prefs", Context.MODE_PRIVATE)
    private val repo = CommitmentBackedAgendaRepository(app)
    private val reminderScheduler = ReminderScheduler(app)
    private val personalityLearner = PersonalityLearner(app)
    /**
     * Built on first use, so the embedding model loads only when non-blank text first needs a
     * vector.
     */
    private val memoryEmbedder by lazy {
        com.pritevo.app.memory.MemoryEmbedder(app)
    }
    /**
     * Blank or whitespace-only text yields null without touching the embedder; the memory store
     * and retriever share this one function.
     */
    private val embedText: (String) -> List<Float>? = { text ->
        if (text.isBlank()) {
            null
        } else {
            memoryEmbedder.embedItem(text)
        }
    }
    /**
     * Keyed by turn text; the retriever reads it through the lookup lambda and gets null for a
     * text with no cached vector.
     */
    private val turnEmbeddingCache = HashMap<String, FloatArray>()
    internal val memoryRetriever = MemoryRetriever(app, embedText, { turnEmbeddingCache[it] })
    private val memoryApi = com.pritevo.app.net.NareaClient.api
    private val onlineMemorySync = com.pritevo.app.memory.OnlineMemorySync(app, memoryApi)
    private var lastUserTurnText: String? = null
    private var chatLoggedUpTo = 0L
    private val wellnessManager = MorningWellnessManager(app)
    private val stepsCounter = StepsCounter(app)
    /**
     * Read once at construction: a missing or blank age becomes "Not Provided", and later
     * preference changes are not seen by this instance.
     */
    internal val cachedAgeBand = com.pritevo.app.onboarding.PersonalizationState(
        app.getSharedPreferences("narea_user_prefs", Context.MODE_PRIVATE),
    ).load().age?.takeIf { it.isNotBlank() } ?: "Not Provided"

    private val memoryStore = com.pritevo.app.memory.MemoryStore(
        context = app,
        embedText = embedText
    )
    private val conversationBlockBuffer = com.pritevo.app.memory.ConversationBlockBuffer(
        context = app
    )
    private val memoryExtractSync = com.pritevo.app.memory.MemoryExtractSync(
        context = app,
        api = memoryApi
    )

    private var memoryConversationRef: String? = null
    @Volatile
    private var lastSpeakerVerified: Boolean? = null
    @Volatile
    private var lastSpeakerScore: Float? = null
    private val memoryBlockText = StringBuilder()

    internal val engine = HybridCompanionEngine(repo, personalityLearner, memoryStore, memoryRetriever)
    private val api = engine.api
    /**
     * The language preference is cut to its first two characters, so "en-US" (also the default)
     * gives "en".
     */
    internal val tts = CloudTtsManager(api, app, app.getSharedPreferences("narea_user_prefs", Context.MODE_PRIVATE).getString("language", "en-US")?.take(2) ?: "en")
    private val vpEncoder = VoiceprintEncoder(app)
    private val enrolledVp = VoiceprintEncoder.loadIfPresent(app, vpEncoder.embeddingDim)
    // Sync engine language from the prefs-driven TTS instance so LLM calls use
    // the configured language; tts.onLanguageChange re-fires this on a change.
    init {
        // Speaker encoding is turned on only when a stored voiceprint exists; with none, the
        // engine gets null and has no encoder.
        engine.voiceEncodeFn = if (enrolledVp != null)
            { audio -> vpEncoder.encode(audio) }
        else
            null
        // Property initializers run in declaration order, so this block needs engine and tts
        // declared above it; moving it higher would read them before they are set.
        engine.speechLanguage = tts.language
        // Read the committed manager language rather than the callback parameter.
        tts.onLanguageChange = {
            engine.speechLanguage = tts.language
        }
    }
    internal val speech = HybridSpeechManager(api, app)
    /**
     * The chat always opens with one assistant greeting built by the engine at construction.
     */
    private val messages = mutableStateListOf(
        ChatMessage(role = MessageRole.ASSISTANT, text = engine.buildGreeting())
    )

    private var listening by mutableStateOf(false)
    private var speaking by mutableStateOf(false)
    private var sosState by mutableStateOf(SosState.IDLE)
    private var sosCountdown by mutableStateOf(3)
    private var showWelcomeBackAnimation by mutableStateOf(false)
    private var thinking by mutableStateOf(false)
    private var interviewStep by mutableStateOf(InterviewStep.ASK_TIME)
    private var todaysMedications by mutableStateOf<List<Commitment>>(emptyList())
    private var takenMedications by mutableStateOf<Set<String>>(emptySet())
    private var todaysDoses by mutableStateOf<List<MedDose>>(emptyList())
    private var adherencePercentage by mutableStateOf(0)

    private var pendingIntakeIds by mutableStateOf<Map<String, String>>(emptyMap())
    private var todaysSteps by mutableStateOf(0)
    private var showClearChatDialog by mutableStateOf(false)
    private var inactivityCheckActive by mutableStateOf(false)
    /**
     * Bound to the main looper, so posted inactivity runnables run on the UI thread.
     */
    private val inactivityHandler = Handler(Looper.getMainLooper())

    // Current time slot for passing to engine methods
    private var currentTimeSlot by mutableStateOf(TimeSlot.MORNING)

    // Dynamic time-slot greeting label for the home screen
    private var currentSlotLabel by mutableStateOf("Good Morning")

    // Congratulations flag for medication/commitment completion
    private var showCongratulations by mutableStateOf(false)

    /**
     * Quiet hours are read from preferences only here, at construction.
     */
    private var featureFlags by mutableStateOf(
        FeatureFlags(
            quietHoursEnabled = prefs.quietHoursEnabled()
        )
    )

    private var urlToOpen by mutableStateOf<String?>(null)

    private var showConversationScreen by mutableStateOf(false)
    private var conversationState by mutableStateOf(ConversationState.IDLE)
    /**
     * Atomic because it is read and bumped outside the main thread.
     */
    internal val generationId = java.util.concurrent.atomic.AtomicInteger(0)

    private val bargeInEpoch = BargeInEpoch()

    private var responseAllowed by mutableStateOf(false)

    private var groceryPendingConfirmation by mutableStateOf(false)

    private var micLevel by mutableStateOf(0f)

    private var conversationTranscript = ""

    /**
     * All entries are lower-case whole phrases, several not in English.
     */
    private val SOS_EXACT_PHRASES = setOf(
        "help", "help help", "help me", "help me now",
        "help! help!", "emergency", "emergency help",
        "emergency help me", "help me emergency", "urgent help",
        "ambulance", "call ambulance", "i need help",
        "i need an ambulance", "fire", "call fire", "911",
        "call 911", "nooj", "k'tch jou", "u manje",
        "nèn ans", "ngen ans", "ajite mwen", "ańigans"
    )

    private val sleepQuestionIds: List<Int> = emptyList()

    private var activeSendJob: Job? = null
    private var intakePendingWatch: Job? = null
    private var pendingGroceryConfirmItems: List<StructuredGroceryItem>? = null

    @Volatile
    private var chatHandoffAt = 0L
    private var chattyTurns = 0
    private var congratsDismissJob: Job? = null
    private var congratulationsShownToday = false
    private var conversationRejectedInARow = 0
    private var conversationSilenceJob: Job? = null
    internal var conversationSilentListens = 0
    private var conversationSwitchDeclined = false
    private var conversationSwitchProposed = false
    @Volatile
    private var conversationTurnUnconfirmedUrgent = false
    @Volatile
    internal var crisis: CrisisSession? = null
    private var crisisOngoingJob: Job? = null
    private var crisisWatch: Job? = null
    private var guidedHelpOpenedFor: String? = null
    private var hasResumedOnce = false
    private var inactivityTimeoutRunnable: Runnable? = null
    private var lastBuildGreeting: String? = null
    @Volatile
    private var lastConcernSituation: Pair<String, Long>? = null
    private var lastMorningGreeting: String? = null
    private var lastReportedStatus: VoiceFlowStatus? = null
    @Volatile
    internal var lastSpokenContainsQuestion = false
    private var micClaim: SingleOwnerArbiter.Releasable? = null
    private var pendingAgendaConfirmItem: AgendaConfirmItem? = null
    private var pendingComfortOffer: VoiceMessage? = null
    private var pendingMemoryContext: Deferred<MemoryContext>? = null
    private var pendingMemoryId: String? = null
    private var pendingMemoryQuestion: MemoryQuestion? = null
    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null
    private var pendingWelcomeBackGreeting: (() -> Unit)? = null
    @Volatile
    private var proactiveHandoffActive = false
    @Volatile
    internal var recordingsPending = 0
    private var sosCancelled = false
    @Volatile
    internal var suppressAutoListen = false

    /**
     * A missing preference or missing "quiet_hours" key gives false; a stored string that is not
     * valid JSON makes JSONObject throw, and this runs while the view model is built.
     */
    private fun SharedPreferences.quietHoursEnabled(): Boolean =
        getString("push_settings", null)?.let {
            JSONObject(it).optBoolean("quiet_hours", false)
        } ?: false

    private companion object {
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
