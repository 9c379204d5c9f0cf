package com.pritevo.app.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.data.Profile
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.proactive.ChatHandoff
import com.pritevo.app.proactive.GuidedHelpSession
import com.pritevo.app.proactive.GuidedHelpStore
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.util.englishGreetingVariants
import com.pritevo.app.util.timeOfDayGreeting
import com.pritevo.app.util.timeOfDayPart
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.ForeignVoice
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.voice.TtsArbiter
import java.time.LocalTime
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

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
            setThinking(true)
            // Opening turn of a fresh session, so the guided help speaks first.
            val result = runCatching { GuidedHelpSession.takeTurn(ctx, "(begin)", false) }.getOrNull()
            setThinking(false)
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

    private var lastMorningGreeting: String? = null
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

    private var lastBuildGreeting: String? = null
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
        setResponseAllowed(true)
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

    private val ctx: Application = getApplication()
    private lateinit var tts: CloudTtsManager
    private lateinit var speech: HybridSpeechManager

    val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()
    internal val generationId = AtomicInteger()
    private val bargeInEpoch = BargeInEpoch()

    /**
     * Zero means no chat handoff has happened yet.
     */
    @Volatile private var chatHandoffAt: Long = 0L
    private var chatLoggedUpTo: Long = 0L
    private var guidedHelpOpenedFor: String? = null
    @Volatile private var lastSpeakerScore: Float? = null
    @Volatile private var lastSpeakerVerified: Boolean? = null
    @Volatile internal var lastSpokenContainsQuestion: Boolean = false
    private var pendingProactiveInteraction: Pair<ProactiveInteraction, TriggerCandidate>? = null
    @Volatile private var proactiveHandoffActive: Boolean = false
    @Volatile internal var suppressAutoListen: Boolean = false

}
