package com.pritevo.app.voice

import android.content.Context
import android.util.Log

import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.debuglog.DecisionLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Het kennismakingsgesprek.
 *
 * Narea stelt gewone gespreksvragen. Het geluid van de antwoorden levert de stemafdruk, en wat er gezegd is
 * gaat naar het geheugen.
 *
 * Opbouw: eerst meten hoe stil de kamer is, dan vragen met de telefoon in de hand, dan met de telefoon op tafel,
 * en zo nodig extra vragen tot er genoeg bruikbare spraak is. Daarna een korte afrondende zin.
 */
class EnrollmentSession(private val context: Context) {

    enum class Outcome { SAVED, NOT_ENOUGH }

    enum class Phase { SPEAKING, ROOM_CHECK, LISTENING, PROCESSING, DONE }

    /**
     * totalQuestions counts only NEAR and FAR, so during the extra questions the question number
     * can run past it.
     */
    data class UiState(
        val phase: Phase,
        val text: String,
        val question: Int = 0,
        val totalQuestions: Int = EnrollmentQuestions.NEAR.size + EnrollmentQuestions.FAR.size,
    )

    /**
     * Volatile because stop() is called from outside the coroutine that runs the session, and the
     * loops must see the flag.
     */
    @Volatile private var stopped = false
    private val recorder = EnrollmentAnswerRecorder()
    private val turns = mutableListOf<String>()
    private val tts = CloudTtsManager(context.applicationContext, TextToSpeechManager(context.applicationContext))

    /** Oordelen van het hele gesprek, voor de samenvatting in het beslislog. */
    private val verdicts = linkedMapOf<String, Int>()
    private var modelFailures = 0

    /**
     * Stops recording and speech at once; run() then falls through the remaining steps without
     * speaking, and ask() returns null.
     */
    fun stop() {
        stopped = true
        recorder.stop()
        runCatching { tts.stop() }
    }

    suspend fun run(onState: (UiState) -> Unit, onLevel: (Float) -> Unit): Outcome {
        say(
            "Ik wil je stem graag goed leren kennen, zodat ik je altijd versta. Dat doen we met een kort gesprekje van een paar minuten. Zoek als het kan een rustig plekje, en zet de tv of radio even uit. Houd de telefoon gewoon vast zoals altijd. Wat je me vertelt, onthoud ik, zodat ik je beter leer kennen.",
            onState,
        )

        // Kamer: eerst meten hoe stil het is.
        val floor = checkRoom(onState, onLevel)

        val accepted = mutableListOf<EnrollmentClip>()
        var qn = 0
        VoiceprintEncoder(context.applicationContext).use { model ->
            // Dichtbij, telefoon in de hand.
            for (q in EnrollmentQuestions.NEAR) {
                qn++
                ask(q, qn, far = false, floor, model, onState, onLevel)?.let { accepted += it }
            }
            // Op tafel.
            say(
                "Leg de telefoon nu eens op tafel, een stukje bij je vandaan, zoals hij er meestal ligt. Dan leer ik je ook op afstand verstaan.",
                onState,
            )
            for (q in EnrollmentQuestions.FAR) {
                qn++
                ask(q, qn, far = true, floor, model, onState, onLevel)?.let { accepted += it }
            }
            // Nog niet genoeg bruikbare spraak: doorvragen met extra vragen.
            val extras = EnrollmentQuestions.EXTRA.iterator()
            // Checked once first, so the "pick the phone up again" line is only spoken if an extra
            // question will actually follow.
            if (!EnrollmentConsistency.selectByDistance(accepted).enough && extras.hasNext()) {
                say("Pak de telefoon maar weer op. Nog een paar korte vragen.", onState)
                // Selection is recomputed after every extra answer, so asking stops as soon as the
                // accepted clips are enough.
                while (!EnrollmentConsistency.selectByDistance(accepted).enough && extras.hasNext() && !stopped) {
                    qn++
                    ask(extras.next(), qn, far = false, floor, model, onState, onLevel)?.let { accepted += it }
                }
            }
        }

        // Het geheugenblok uit de uitgeschreven antwoorden klaarzetten.
        onState(UiState(Phase.PROCESSING, EnrollmentQuestions.inHostLanguage("Een moment...")))
        val memoryBlock = EnrollmentMemory.block(turns)
        if (memoryBlock != null) {
            EnrollmentMemory.putBlock(context, memoryBlock)
            Log.i(TAG, "geheugen: ${turns.size} antwoorden klaargezet (${memoryBlock.length} tekens)")
        }

        // Pas na het hele gesprek bepalen welke antwoorden in de stemafdruk gaan:
        // te afwijkende antwoorden blijven erbuiten.
        val selection = EnrollmentConsistency.selectByDistance(accepted)
        Log.i(
            TAG,
            "klaar: ${accepted.size} antwoorden, ${selection.kept.size} gehouden " +
                "(${selection.speechMs} ms spraak), ${selection.dropped.size} te afwijkend; " +
                "genoeg=${selection.enough} bruikbaar=${selection.usable}",
        )
        val prints = if (selection.usable) EnrollmentPrints.build(selection.kept) else null
        // hasVoiceprint is read here, before setVoiceprint below, so the log line reflects whether
        // a print existed before this session.
        runCatching {
            DecisionLog.record(
                context,
                summaryLine(prints != null, accepted.size, selection.kept.size, selection.speechMs, verdicts, modelFailures, Profile.hasVoiceprint(context)),
            )
        }
        if (prints != null) {
            Profile.setVoiceprint(context, embedding = prints.near, far = prints.far)
            // Nieuwe stem bekend: de "leer me opnieuw kennen"-vraag mag verdwijnen.
            ReenrollAdvice.clear(context)
            say(
                "Dank je wel. Nu ken ik je stem. De komende week luister ik extra goed, zodat ik je steeds beter leer verstaan.",
                onState,
                Phase.DONE,
            )
            return Outcome.SAVED
        }
        say(
            "Dank je wel. Het is nog niet helemaal gelukt om je stem goed te leren kennen. We proberen het later nog een keer.",
            onState,
            Phase.DONE,
        )
        return Outcome.NOT_ENOUGH
    }

    private suspend fun checkRoom(onState: (UiState) -> Unit, onLevel: (Float) -> Unit): Double? {
        var lastFloor: Double? = null
        var attempt = 1
        // attempt starts at 1, so there are at most two measurements. A room that is not quiet
        // still returns its last floor, and the session goes on.
        while (attempt < 3 && !stopped) {
            say("Ik luister eerst even hoe stil het is. Zeg maar even niets.", onState)
            onState(
                UiState(
                    Phase.ROOM_CHECK,
                    EnrollmentQuestions.inHostLanguage("Ik luister eerst even hoe stil het is. Zeg maar even niets."),
                ),
            )
            // A failed measurement gives null, which RoomCheck judges like any other reading.
            lastFloor = withMic { runCatching { recorder.measureRoom(onLevel = onLevel) }.getOrNull() }
            val verdict = RoomCheck.assess(lastFloor)
            Log.i(TAG, "kamer: poging $attempt floor=${lastFloor?.let { "%.0f".format(it) }} $verdict")
            when (verdict) {
                RoomVerdict.QUIET -> {
                    say("Mooi stil. Dan beginnen we.", onState)
                    return lastFloor
                }
                else -> {
                    // Na twee pogingen gaan we toch door.
                    say(
                        if (attempt < 2) "Ik hoor nog wat geluid op de achtergrond. Kun je de tv of radio even zachter zetten? Dan luister ik nog een keer."
                        else "Het is nog niet helemaal stil, maar we proberen het gewoon.",
                        onState,
                    )
                    attempt++
                }
            }
        }
        // Null if the session was stopped before any measurement or every measurement failed.
        return lastFloor
    }

    /**
     * Eén vraag: stellen, luisteren en beoordelen, met hooguit één herkansing.
     * Geeft de clip terug, of null als deze vraag niets bruikbaars opleverde.
     */
    private suspend fun ask(
        question: String,
        number: Int,
        far: Boolean,
        floor: Double?,
        model: VoiceprintEncoder,
        onState: (UiState) -> Unit,
        onLevel: (Float) -> Unit,
    ): EnrollmentClip? {
        if (stopped) return null
        say(question, onState, questionNumber = number)
        // At most two recordings per question. The return null inside this inline lambda leaves
        // ask() itself.
        repeat(2) { attempt ->
            if (stopped) return null
            onState(UiState(Phase.LISTENING, EnrollmentQuestions.inHostLanguage(question), number))
            // A recording that fails or throws ends the question without a retry.
            val answer = withMic { runCatching { recorder.recordAnswer(floor, onLevel = onLevel) }.getOrNull() }
                ?: return null
            var verdict = ClipQuality.assess(answer.stats)
            // Alleen bij een goed antwoord de afdruk maken, en per venster nagaan of er een tweede stem in zit.
            var clipprint: FloatArray? = null
            if (verdict == ClipVerdict.OK) {
                onState(UiState(Phase.PROCESSING, EnrollmentQuestions.inHostLanguage(question), number))
                val print = withContext(Dispatchers.Default) {
                    val embedding = model.embed(answer.speechPcm)
                    val windows = EnrollmentAudio.windows(answer.speechPcm).mapNotNull { model.embed(it) }
                    embedding to SecondVoice.detected(windows)
                }
                clipprint = print.first
                // A second voice overrides OK, so that clip is neither kept nor acknowledged, and
                // the question is retried.
                if (print.second) verdict = ClipVerdict.SECOND_VOICE
            }
            // Silent attempts are not counted. The linked map keeps verdicts in first-seen order
            // for the summary.
            if (answer.stats.speechMs > 0) verdicts[verdict.name] = (verdicts[verdict.name] ?: 0) + 1
            Log.i(
                TAG,
                "vraag $number poging ${attempt + 1}: $verdict spraak=${answer.stats.speechMs}ms " +
                    "p90=${"%.0f".format(answer.stats.speechRmsP90)} kamer=${"%.0f".format(answer.stats.floorRms)} " +
                    "clip=${"%.4f".format(answer.stats.clippedFraction)} ver=$far",
            )
            // Transcription does not depend on an OK verdict, so a rejected first attempt and its
            // retry can both add a turn.
            if (verdict != ClipVerdict.SECOND_VOICE && answer.stats.speechMs >= MIN_SPEECH_FOR_MEMORY_MS) {
                // Genoeg spraak en geen tweede stem: het antwoord uitschrijven voor het geheugen.
                val said = withContext(Dispatchers.IO) { EnrollmentMemory.transcribe(answer.fullPcm) }
                if (said != null) {
                    turns += EnrollmentMemory.turn(question, said)
                    ConversationLog.record(context, "enrollment", "narea", question)
                    ConversationLog.record(context, "enrollment", "host", said, "accepted")
                }
            }
            if (verdict == ClipVerdict.OK && clipprint != null) {
                // Korte bevestiging na een bruikbaar antwoord.
                val ack = EnrollmentQuestions.ACKS[number % EnrollmentQuestions.ACKS.size]
                say(ack, onState, questionNumber = number)
                return EnrollmentClip(clipprint, answer.stats.speechMs, far)
            }
            // An OK answer without an embedding counts as a model failure; asking again would meet
            // the same model.
            if (verdict == ClipVerdict.OK) {
                // Goed antwoord, maar het stemmodel gaf geen afdruk: niet opnieuw vragen.
                modelFailures++
                return null
            }
            if (attempt == 0) {
                val line = if (answer.stats.speechMs == 0L) "Ik hoorde je nog niet. Vertel maar, ik luister."
                           else ClipQuality.retryLine(verdict)
                say(line ?: question, onState, questionNumber = number)
            } else {
                say("Geeft niks, dan gaan we verder.", onState, questionNumber = number)
            }
        }
        return null
    }

    /** Claimt de microfoon voor de duur van het blok; wordt hij afgepakt, dan stopt de opname. */
    private suspend fun <T> withMic(block: () -> T): T = withContext(Dispatchers.IO) {
        // If another user takes the microphone, the recorder is stopped and the running
        // measurement or answer ends early.
        val lease = MicrophoneArbiter.claim("EnrollmentSession") { recorder.stop() }
        try {
            block()
        } finally {
            // Released in finally so the claim never outlives the block, even when it throws.
            lease.release()
        }
    }

    private suspend fun say(
        text: String,
        onState: (UiState) -> Unit,
        phase: Phase = Phase.SPEAKING,
        questionNumber: Int = 0,
    ) {
        if (stopped) return
        val spoken = EnrollmentQuestions.inHostLanguage(text)
        onState(UiState(phase, spoken, questionNumber))
        try {
            tts.speak(spoken)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Een mislukte uitspraak breekt het gesprek niet af.
        }
    }

    companion object {
        private const val TAG = "EnrollmentSession"
        private const val MIN_SPEECH_FOR_MEMORY_MS = 1_000L

        /** Eén samenvattende regel over het gesprek voor het beslislog. */
        internal fun summaryLine(
            saved: Boolean,
            answers: Int,
            kept: Int,
            speechMs: Long,
            verdicts: Map<String, Int>,
            modelFailures: Int,
            hadPrintBefore: Boolean,
        ): String {
            val outcome = if (saved) {
                "kennismakingsgesprek: stemafdruk opgeslagen"
            } else {
                "kennismakingsgesprek: GEEN nieuwe stemafdruk, te weinig bruikbare spraak" +
                    if (hadPrintBefore) " (oude afdruk blijft)" else " (er is geen afdruk: stemcontrole draait niet)"
            }
            val verdictPart = verdicts.entries.joinToString(", ") { "${it.key}=${it.value}" }
                .ifEmpty { "-" }
            // Whole seconds by integer division, e.g. 4500 ms shows as 4 s. answers is the number
            // of accepted clips, not the number of questions asked.
            return "$outcome; $answers bruikbaar, $kept gehouden, ${speechMs / 1000} s spraak; " +
                "oordelen: $verdictPart" +
                if (modelFailures > 0) "; stemmodel faalde $modelFailures keer" else ""
        }
    }
}
