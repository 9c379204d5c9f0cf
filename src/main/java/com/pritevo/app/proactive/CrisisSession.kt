package com.pritevo.app.proactive

import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.voicemessage.VoiceMessage
import java.time.Instant

/**
 * One crisis episode: its phase, the steps done so far, and the next move
 * on each user turn or stretch of silence.
 */
class CrisisSession(
    val id: String,
    val startedAt: Long,
    kind: CrisisKind = CrisisKind.PANIC,
) {
    var kind: CrisisKind = kind
        private set

    /** Self-harm switches the kind, so the panic fast paths never fire on it. */
    fun noteDistressKind(distressKind: String?) {
        // One-way: nothing sets the kind back to panic.
        if (distressKind == "self_harm") this.kind = CrisisKind.SELF_HARM
    }

    var turn: Int = 0
        private set

    private val steps = LinkedHashSet<String>()

    fun silentFor(now: Long): Long = now - lastHeardAt

    fun minutes(now: Long): Int =
        ((now - startedAt) / 60_000L).toInt().coerceAtLeast(0)

    fun addStep(step: String?) {
        // Null and invalid steps are dropped. The set keeps first-seen order and ignores repeats.
        if (step != null && CrisisMode.isValidStep(step)) steps.add(step)
    }

    val stepsDone: List<String> get() = steps.toList()

    /** The last valid step that was spoken. */
    var lastStep: String? = null
        private set

    /** The last question we actually asked out loud. */
    var lastQuestion: String? = null
        private set

    /**
     * Records a spoken reply: its last question, or else the server's
     * question, and the step the server reported.
     */
    fun noteReply(spoken: String, serverStep: String?, serverQuestion: String? = null) {
        // A question in the spoken text takes precedence over the server's question.
        val q = lastQuestionOf(spoken)
            ?: serverQuestion?.trim()?.takeIf { it.isNotEmpty() }
        if (q != null) lastQuestion = q
        noteStepSpoken(serverStep)
    }

    fun noteStepSpoken(step: String?) {
        // lastStep only changes on a valid step.
        if (step != null && CrisisMode.isValidStep(step)) { addStep(step); lastStep = step }
    }

    fun noteSpokenLine(line: String) {
        val q = lastQuestionOf(line)
        if (q != null) lastQuestion = q
    }

    /** The last sentence of [text] that ends in a question mark, if any. */
    private fun lastQuestionOf(text: String): String? {
        if (!text.contains('?')) return null
        val end = text.lastIndexOf('?')
        // lastIndexOfAny gives -1 when no sentence end precedes, so start becomes 0. For "Ok. Is
        // it better? Yes", this returns "Is it better?".
        val start = text.substring(0, end).lastIndexOfAny(charArrayOf('.', '!', '?')) + 1
        return text.substring(start, end + 1).trim().takeIf { it.isNotEmpty() }
    }

    private val recordingPlayedAt = HashMap<String, Long>()

    fun notePlayedRecording(id: String, now: Long) {
        recordingPlayedAt[id] = now
        addStep(CrisisMode.recordingStep(id))
    }

    fun recordingPlayedAt(id: String): Long? = recordingPlayedAt[id]

    /** Whether the user's own words suggest it is getting better. */
    var improving: Boolean = false
        private set

    private var askedFamilyAt: Long = 0L
    private var lastHeardAt: Long = startedAt
    private var promptedStillHere: Boolean = false
    private var stillHereIndex: Int = 0
    private var extraListenUntil: Long = 0L

    enum class Phase {
        ACTIVE, CONFIRMING_RECOVERY, CONFIRMING_STOP, ASKED_FAMILY, DECLINED_FAMILY
    }

    var phase: Phase = Phase.ACTIVE
        private set

    fun toRequestPayload(now: Long): CrisisMode.RequestPayload =
        CrisisMode.RequestPayload(
            active = true,
            startedAtIso = Instant.ofEpochMilli(startedAt).toString(),
            turn = turn,
            minutes = minutes(now),
            stepsDone = stepsDone,
            lastQuestion = lastQuestion,
            improving = improving,
            recordingRequested = recordingRequested,
            redFlag = redFlag,
        )

    /** Did the latest turn ask for one of our recordings? */
    var recordingRequested: Boolean = false
        private set
    var repeatRequested: Boolean = false
        private set
    var requestedRecordingId: String? = null
        private set

    /** Set when the user's words raise a red flag; cleared once they deny it. */
    var redFlag: Boolean = false
        private set

    /**
     * Reads what can be read off the user's own words without deciding a
     * next step: red flags, recording requests, and whether it is improving.
     */
    fun noteHostText(text: String, voiceIndex: List<VoiceMessage> = emptyList()) = observe(text, voiceIndex)

    private fun observe(text: String, voiceIndex: List<VoiceMessage>) {
        // Each call counts as a turn, whether it comes from noteHostText or onHostTurn.
        turn++
        if (CrisisMode.isRedFlag(text)) redFlag = true
        else if (redFlag && CrisisMode.deniesRedFlag(text)) redFlag = false
        // Whether a recording has already been played in this session.
        val checklist = steps.any { it.startsWith("recording:") }
        val req = CrisisMode.parseRecordingRequest(text, voiceIndex, repeatContext = checklist)
        recordingRequested = req != null
        repeatRequested = req?.repeat == true
        requestedRecordingId = req?.id
        // A recovery phrase leaves improving at its earlier value instead of updating it.
        if (CrisisMode.isRecovery(text)) return
        // Only the first match applies, so "still some" or "worse" wins over a phrase that also
        // sounds like improving.
        when {
            CrisisMode.stillSome(text) || CrisisMode.saysWorse(text) -> improving = false
            CrisisMode.mentionsPanic(text) -> improving = false
            CrisisMode.saysImproving(text) -> improving = true
        }
    }

    /**
     * Decide the next move for a final transcript from the user. The fast
     * paths (a confirmed stop, a fresh recovery) answer without the model.
     */
    fun onHostTurn(text: String, now: Long, voiceIndex: List<VoiceMessage> = emptyList()): CrisisStep {
        // Hearing the user restarts the silence clock and re-arms the still-here nudge, so each
        // stretch of silence gets at most one nudge.
        lastHeardAt = now
        promptedStillHere = false
        observe(text, voiceIndex)

        when (phase) {
            Phase.ASKED_FAMILY -> {
                val yn = matchesYesNo(text)
                if (yn == true) return CrisisStep.AlertFamily
                if (yn == false) {
                    phase = Phase.DECLINED_FAMILY
                    extraListenUntil = now + FAMILY_DECLINED_EXTRA_MS
                    return CrisisStep.Say("Goed, ik blijf nog even bij je. Hoe gaat het nu?")
                }
                // Not a yes/no — fall through and treat it as whatever it is.
                phase = Phase.ACTIVE
            }
            // Any reply after a declined alert returns to normal handling.
            Phase.DECLINED_FAMILY -> phase = Phase.ACTIVE
            Phase.CONFIRMING_RECOVERY -> {
                // Self-harm sessions never end here; the model handles the
                // message instead.
                if (kind == CrisisKind.SELF_HARM) {
                    phase = Phase.ACTIVE
                    return CrisisStep.AskModel
                }
                when {
                    // A weak closer while confirming recovery asks whether to stop rather than
                    // closing outright.
                    CrisisMode.isWeakCloser(text) -> return askStop()
                    // An explicit request to stop is honored before a
                    // confirmation of recovery.
                    CrisisMode.isStopRequest(text) ->
                        return CrisisStep.Close(CrisisEnd.STOP, "Goed, ik laat je. Ik kom over tien minuten even kijken.")
                    CrisisMode.isConfirmation(text) ->
                        return CrisisStep.Close(CrisisEnd.RECOVERED, "Goed dat het zakt. Ik kom straks nog even bij je kijken.")
                    else -> {
                        phase = Phase.ACTIVE
                        return CrisisStep.AskModel
                    }
                }
            }
            Phase.CONFIRMING_STOP -> {
                // Reset first so any answer that does not close is handled below as an active
                // turn.
                phase = Phase.ACTIVE
                // An explicit stop or a bare yes ends a panic session.
                if (kind != CrisisKind.SELF_HARM
                        && (CrisisMode.isStopRequest(text) && !CrisisMode.isWeakCloser(text)))
                    return CrisisStep.Close(CrisisEnd.STOP, "Goed, ik laat je. Ik kom over tien minuten even kijken.")
                if (kind != CrisisKind.SELF_HARM && CrisisMode.isBareYes(text))
                    return CrisisStep.Close(CrisisEnd.STOP, "Goed, ik laat je. Ik kom over tien minuten even kijken.")
            }
            Phase.ACTIVE -> Unit
        }

        // self_harm sessions never reach the panic fast paths: the model
        // answers these messages itself.
        if (kind == CrisisKind.SELF_HARM) return CrisisStep.AskModel

        return when {
            CrisisMode.isWeakCloser(text) -> askStop()
            CrisisMode.isStopRequest(text) ->
                CrisisStep.Close(CrisisEnd.STOP, "Goed, ik laat je. Ik kom over tien minuten even kijken.")
            CrisisMode.isRecovery(text) -> {
                phase = Phase.CONFIRMING_RECOVERY
                CrisisStep.Say("Zeker weten? Ik blijf anders nog even.")
            }
            // After the recovery check, a plain yes or no answers it directly.
            improving && lastStep == "check_recovery" -> {
                when (matchesYesNo(text)) {
                    true -> {
                        phase = Phase.CONFIRMING_RECOVERY
                        CrisisStep.Say("Zeker weten? Ik blijf anders nog even.")
                    }
                    // A "no" clears improving, so this path stays off until the user again says it
                    // is getting better.
                    false -> { improving = false; CrisisStep.AskModel }
                    null -> CrisisStep.AskModel
                }
            }
            else -> CrisisStep.AskModel
        }
    }

    private fun askStop(): CrisisStep {
        phase = Phase.CONFIRMING_STOP
        return CrisisStep.Say("Wil je dat ik stop? Dan kom ik over tien minuten nog even kijken.")
    }

    /** Called while the user is silent: nudge or escalate. */
    fun onSilence(now: Long): CrisisStep {
        // Leaving CONFIRMING_STOP here means an unanswered "stop?" question never closes the
        // session; silence falls back to the active timers below.
        if (phase == Phase.CONFIRMING_STOP) phase = Phase.ACTIVE
        return when (phase) {
            // Counts from when the family question was asked, not from when the user was last
            // heard.
            Phase.ASKED_FAMILY ->
                if (now - askedFamilyAt >= FAMILY_DEBOUNCE_MS) CrisisStep.AlertFamily
                else CrisisStep.Listen
            Phase.DECLINED_FAMILY ->
                if (now >= extraListenUntil)
                    CrisisStep.Close(CrisisEnd.SILENCE, "Ik laat je even met rust. Ik kom straks nog even bij je kijken.")
                else CrisisStep.Listen
            // Silence after "are you sure" counts as a confirmed recovery.
            Phase.CONFIRMING_RECOVERY ->
                CrisisStep.Close(CrisisEnd.RECOVERED, "Goed dat het zakt. Ik kom straks nog even bij je kijken.")
            Phase.CONFIRMING_STOP -> CrisisStep.Listen
            Phase.ACTIVE -> {
                val silent = now - lastHeardAt
                when {
                    // Checked before the 45-second nudge, so a gap of three minutes or more goes
                    // straight to the family question. With lastHeardAt at 0 and no reply, the
                    // nudge comes at 45 s, the question at 180 s, and the alert at 240 s.
                    silent >= 180_000L -> {
                        phase = Phase.ASKED_FAMILY
                        askedFamilyAt = now
                        CrisisStep.Say("Ik hoor je niet meer. Zal ik je familie waarschuwen?")
                    }
                    !promptedStillHere && silent >= 45_000L -> {
                        promptedStillHere = true
                        // Rotated, and recorded as spoken so its question
                        // counts as the last one asked.
                        val line = CrisisMode.STILL_HERE_VARIANTS[
                            stillHereIndex % CrisisMode.STILL_HERE_VARIANTS.size]
                        stillHereIndex++
                        noteSpokenLine(line)
                        CrisisStep.Say(line)
                    }
                    else -> CrisisStep.Listen
                }
            }
        }
    }

    /** Back to active listening after a cancelled family alert. */
    fun resumeAfterCancelledAlert(now: Long) {
        phase = Phase.ACTIVE
        // Restarts the silence clock so the nudge and family timers count from now.
        lastHeardAt = now
        promptedStillHere = false
    }

    /** Same as after a cancelled alert. */
    fun resumeAfterFailedAlert(now: Long) = resumeAfterCancelledAlert(now)

    companion object {
        /** Extra listening time after an explicit "no" to the family alert. */
        private const val FAMILY_DECLINED_EXTRA_MS = 120_000L
        /** Silence after asking before the family alert goes out. */
        private const val FAMILY_DEBOUNCE_MS = 60_000L
    }
}
