package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.companion.FamilyAlert
import com.pritevo.app.companion.GroceryConfirmationRequest
import com.pritevo.app.health.DailySteps
import com.pritevo.app.medication.DoseCardItem
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.IntakeUndoCoordinator
import com.pritevo.app.medication.Medication
import com.pritevo.app.net.FeatureFlags
import com.pritevo.app.proactive.CrisisEnd
import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.CrisisStep
import com.pritevo.app.voice.CloudTtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Drives the companion conversation.
 */
class CompanionViewModel(
    internal val ctx: Application,
    internal val tts: CloudTtsManager
) : AndroidViewModel(ctx) {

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
    var interviewStep by mutableStateOf(InterviewStep.PIN)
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
    var todaysSteps by mutableStateOf<DailySteps>(DailySteps(0))
        private set

    // Diálogo de confirmación de borrado del historial.
    var showClearChatDialog by mutableStateOf(false)
        private set

    var inactivityCheckActive by mutableStateOf(false)
        private set

    // Franja horaria actual y su etiqueta.
    var currentTimeSlot by mutableStateOf(TimeSlot.MEDIA_TARDE)
        private set
    var currentSlotLabel by mutableStateOf("")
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
    var responseAllowed by mutableStateOf(false)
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

}
