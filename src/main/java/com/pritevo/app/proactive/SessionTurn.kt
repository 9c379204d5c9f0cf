package com.pritevo.app.proactive

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.ui.SosCancel
import com.pritevo.app.voice.RecordingStats
import com.pritevo.app.voice.SpeechEvidence
import com.pritevo.app.voice.SpeechPace

/**
 * One question/answer turn of a proactive check.
 *
 * Pure decision rules: how to classify what was heard, and what to do next. That can be
 * repeating the pending question, answering and then repeating it, answering and then
 * leaving the topic, or ending the check.
 */
object SessionTurn {
    /** Re-asks allowed per pending question. */
    const val REPEATS_PER_QUESTION = 1

    /** Re-asks allowed per question after unsure or unclear speech. */
    const val RETRIES_PER_QUESTION = 1

    /** A transcript with at most this many words is a short non-answer. */
    const val SHORT_NON_ANSWER_MAX_WORDS = 3

    /** A reply of one up to this many words counts as a short plain answer. */
    const val SHORT_ANSWER_WORDS = 5

    /** Turns below which a follow-up question is always allowed. */
    const val FOLLOW_UP_TURNS = 3

    /** Extra follow-up turns while the last line awaits an answer or a confirmation. */
    const val CONFIRMATION_EXTRA_TURNS = 2

    const val FREE_REPEATS_PER_SESSION = 1

    /** Asks the user to speak up; [NIET_VERSTAAN_EN] is the English line. */
    const val NIET_VERSTAAN = "Sorry, ik heb je niet goed verstaan. Kan je wat harder spreken?"
    const val NIET_VERSTAAN_EN = "Sorry, I did not quite catch that. Could you speak up a bit?"

    /** English closing line of a check. */
    const val CLOSING_LINE_EN = "That was it, thank you. Have a lovely rest of the day."

    /** Closing line after a stop request. */
    const val STOP_CLOSING = ""
    /** English counterpart of the stop closing line. */
    const val STOP_CLOSING_EN = "Alright, I will leave you in peace now."

    /** Phrases in which the user asks to hear the last line again. */
    private val ASKS_TO_REPEAT = listOf(
        Regex("""\bverstond ik\b[^.?!]*\bniet\b"""),
        Regex("""\b(niet goed|niet helemaal) verstaan\b"""),
        Regex(""),
        Regex(""),
        Regex("""\b(didn'?t|did not) (quite )?(hear|understand) (you|that)\b"""),
        Regex("""\b(say|repeat) (that|it) again\b"""),
        Regex("""\bcould you repeat\b"""),
    )

    /** Questions in which NAREA asks for consent before acting. */
    private val CONFIRMATION_QUESTIONS = listOf(
        Regex(""),
        Regex(""),
        Regex(""),
        Regex(""),
        Regex("""\b(ver)?(stuur|sturen|versturen)\b[^?]*\?"""),
        Regex("""\bshall i\b[^?]*\?"""),
        Regex("""\bshould i\b[^?]*\?"""),
        Regex("""\bdo you want me to\b[^?]*\?"""),
        Regex("""\bwould you like me to\b[^?]*\?"""),
        Regex("""\bmay i\b[^?]*\?"""),
        Regex("""\bis that (ok|okay|alright|all right|fine|good)\b[^?]*\?"""),
    )

    /** Tokens that carry no content for [isBareAcknowledgement]. */
    private val FILLERS = setOf("", "", "", "", "", "", "")

    /** Whole replies that only acknowledge. */
    private val ACKNOWLEDGEMENTS = setOf(
        "", "",
        "okee", "okay", "", "", "", "", "oké prima", "",
        "", "", "oké dankjewel", "oké bedankt", "prima", "prima dan", "is goed", "goed zo",
        "helemaal goed", "top", "dank je", "", "dankjewel", "bedankt",
        "okay thanks", "okay thank you", "ok thanks", "ok thank you", "okay great", "okay fine",
        "okay alright", "okay good", "okay then", "all right", "alright", "alright then",
        "fine", "thanks", "thank you", "thanks a lot", "thank you very much", "great",
        "sounds good", "good",
    )

    /**
     * Translates the fixed Dutch lines when the host language is not Dutch; any other text is
     * returned unchanged.
     */
    fun inHostLanguage(text: String, lang: String = HostLanguage.current): String {
        if (HostLanguage.isDutch(lang)) return text
        return when (text) {
            "Dat was het, dank je wel. Fijne dag verder." -> CLOSING_LINE_EN
            NIET_VERSTAAN -> NIET_VERSTAAN_EN
            "Prima, dan laat ik je nu met rust." -> STOP_CLOSING_EN
            else -> text
        }
    }

    /** May the brain ask another question? True while [turnsUsed] is below [FOLLOW_UP_TURNS]. */
    fun mayFollowUp(turnsUsed: Int): Boolean = turnsUsed < FOLLOW_UP_TURNS


    /**
     * Follow-ups in rest mode: only while a rest proposal is open ([proposalOpen]), within the
     * budget including the extra confirmation turns.
     */
    fun mayFollowUpRest(turnsUsed: Int, proposalOpen: Boolean): Boolean =
        proposalOpen && turnsUsed < FOLLOW_UP_TURNS + CONFIRMATION_EXTRA_TURNS

    /**
     * Like [mayFollowUp], plus the extra turns while the last reply awaits an answer
     * ([endsWithQuestion]) or a confirmation ([awaitsConfirmation]).
     */
    fun mayFollowUp(turnsUsed: Int, lastReply: String?): Boolean =
        mayFollowUp(turnsUsed) || (turnsUsed < FOLLOW_UP_TURNS + CONFIRMATION_EXTRA_TURNS &&
            (awaitsConfirmation(lastReply) || endsWithQuestion(lastReply)))

    /** Does the reply end with a question mark? */
    fun endsWithQuestion(reply: String?): Boolean =
        reply?.trim()?.endsWith("?") == true

    /** A memory question never follows distress, an open rest proposal, a question or a confirmation question. */
    fun mayAskMemoryQuestion(
        distressHeard: Boolean,
        lastNareaLine: String?,
        restProposalOpen: Boolean,
    ): Boolean =
        !distressHeard && !restProposalOpen && !endsWithQuestion(lastNareaLine) &&
            !awaitsConfirmation(lastNareaLine)

    /** Does [reply] ask to hear the last line again? */
    fun asksToRepeat(reply: String?): Boolean {
        if (reply == null) return false
        val lower = reply.lowercase().replace('’', '\'')
        return ASKS_TO_REPEAT.any { it.containsMatchIn(lower) }
    }

    /** Is the reply a question whose last part asks for confirmation? */
    fun awaitsConfirmation(reply: String?): Boolean {
        if (reply == null) return false
        val text = reply.trim()
        if (!text.endsWith("?")) return false
        val lastSentence = text.lowercase().split(Regex("")).last()
        return CONFIRMATION_QUESTIONS.any { it.containsMatchIn(lastSentence) }
    }

    /** An answer takes a single turn in alarm mode, or when this is not the last check. */
    fun checkAnswerIsSingleTurn(
        isLastCheck: Boolean,
        alarmMode: Boolean,
    ): Boolean = alarmMode || !isLastCheck

    /**
     * What to do after a follow-up reply: an empty transcript ends quietly, urgent speech
     * escalates, then a stop request, a bare acknowledgement and unverified speech; anything
     * else continues.
     */
    fun followUpAction(
        result: HeardResult,
        stopRequested: Boolean,
        acknowledged: Boolean = result.transcriptOrNull()?.let { isBareAcknowledgement(it) } ?: false,
    ): FollowUpAction = when {
        result.transcriptOrNull().isNullOrBlank() -> FollowUpAction.END_QUIETLY
        result.urgentTextOrNull() != null -> FollowUpAction.ESCALATE_THEN_END
        stopRequested -> FollowUpAction.STOP_ASKED
        acknowledged -> FollowUpAction.ACKNOWLEDGED
        result is HeardResult.Unverified -> FollowUpAction.END_QUIETLY
        else -> FollowUpAction.CONTINUE
    }

    /** A stop request closes the check. */
    fun closesCheck(stopRequested: Boolean): Boolean = stopRequested

    /** True when the text, without fillers, is nothing but an acknowledgement. */
    fun isBareAcknowledgement(text: String): Boolean {
        val tokens = text.lowercase()
            .replace(Regex(""), " ")
            .split(Regex(""))
            .filter { it.isNotBlank() && it !in FILLERS }
        return tokens.isNotEmpty() && tokens.joinToString(" ") in ACKNOWLEDGEMENTS
    }

    /**
     * Decides what to do with a heard result.
     * [repeatsUsed] is how many times the pending question has already been re-asked,
     * [retriesUsed] how many re-asks after unsure or unclear speech were already spent.
     * Alarm mode allows no retry and never repeats the question.
     */
    fun decideOnHeard(
        result: HeardResult,
        kind: HostTurnKind?,
        repeatsUsed: Int,
        retriesUsed: Int,
        alarmMode: Boolean = false,
    ): SessionAction {
        val canRetry = retriesUsed < RETRIES_PER_QUESTION && !alarmMode
        val action = when (result) {
            is HeardResult.Answer -> decide(kind, repeatsUsed)
            is HeardResult.Unverified -> {
                // A short plain answer is accepted; other unverified speech is asked again
                // while a retry is left.
                if (canRetry && !isShortPlainAnswer(result.text, kind)) {
                    SessionAction.ASK_AGAIN_VOICE_UNSURE
                } else {
                    decide(kind, repeatsUsed)
                }
            }
            HeardResult.HeardNotUnderstood ->
                if (canRetry) SessionAction.ASK_TO_SPEAK_UP else decide(null, repeatsUsed)
            HeardResult.Silence -> decide(null, repeatsUsed)
        }
        return if (alarmMode) action.withoutPopupRepeat() else action
    }

    private fun SessionAction.withoutPopupRepeat(): SessionAction = when (this) {
        SessionAction.REPEAT -> SessionAction.CLOSE
        SessionAction.ANSWER_THEN_REPEAT -> SessionAction.ANSWER_THEN_SKIP
        else -> this
    }

    /**
     * An empty transcript with speech evidence was heard but not understood; without evidence
     * it is silence.
     */
    fun emptyTranscriptResult(stats: RecordingStats, speakerVerified: Boolean?): HeardResult =
        if (SpeechEvidence.hasSpeechEvidence(stats = stats, speakerVerified = speakerVerified)) {
            HeardResult.HeardNotUnderstood
        } else {
            HeardResult.Silence
        }

    /** A reply to an ANSWER turn of one up to [SHORT_ANSWER_WORDS] words. */
    fun isShortPlainAnswer(text: String, kind: HostTurnKind?): Boolean {
        if (kind != HostTurnKind.ANSWER) return false
        val words = text.split(Regex("")).count { it.any { ch -> ch.isLetterOrDigit() } }
        return words in 1..SHORT_ANSWER_WORDS
    }

    /**
     * Result for speech of another speaker: urgent speech escalates, short speech counts as an
     * unverified answer when [shortCounts], anything else is silence.
     */
    fun foreignResult(text: String, shortCounts: Boolean): HeardResult = when {
        urgentSpeech(text) -> HeardResult.urgentUnconfirmed(text)
        shortCounts && wordCount(text) in 1..SHORT_ANSWER_WORDS -> HeardResult.Unverified(text)
        else -> HeardResult.Silence
    }

    /**
     * Result when the speaker could not be checked: urgent speech escalates, short speech is an
     * unverified answer, anything else is silence.
     */
    fun uncheckableResult(text: String): HeardResult = when {
        urgentSpeech(text) -> HeardResult.urgentUnconfirmed(text)
        wordCount(text) in 1..SHORT_ANSWER_WORDS -> HeardResult.Unverified(text)
        else -> HeardResult.Silence
    }

    /**
     * Result without speaker verification: urgent speech escalates, null when
     * [noPrintAccepts] takes the text as an answer, otherwise silence.
     */
    fun noPrintResult(text: String, options: List<InteractionOption>): HeardResult? =
        when {
            urgentSpeech(text) -> HeardResult.urgentUnconfirmed(text)
            noPrintAccepts(text, options) -> null
            else -> HeardResult.Silence
        }

    /**
     * When speech counts as an answer without speaker verification:
     *  - up to [SHORT_ANSWER_WORDS] words are accepted
     *  - below [BACKGROUND_SPEECH_WORDS] words only when a whole option label is in the sentence
     *  - longer speech never counts
     */
    fun noPrintAccepts(text: String, options: List<InteractionOption>): Boolean {
        val words = wordCount(text)
        if (words in 1..SHORT_ANSWER_WORDS) return true
        if (words == 0 || words >= BACKGROUND_SPEECH_WORDS) return false
        val heard = " " + plainWords(text) + " "
        return options.any { option ->
            val label = plainWords(option.label)
            label.isNotEmpty() && heard.contains(" $label ")
        }
    }

    /** Distress, panic or a red flag in the text. */
    fun urgentSpeech(text: String): Boolean =
        SosCancel.soundsLikeDistress(text) || CrisisMode.mentionsPanic(text) ||
            CrisisMode.isRedFlag(text)

    /** Normalised words, only for comparison with option labels. */
    private fun plainWords(text: String): String =
        text.lowercase().replace(Regex(""), " ").trim()
            .replace(Regex(""), " ")

    /**
     * Whether short speech of another speaker may count as an answer: not for medication, not
     * when the check stays silent until its deadline, not with alarm audio and not on a crisis
     * follow-up.
     */
    fun shortForeignCounts(
        sourceType: TriggerSourceType,
        sourceReferenceId: String?,
    ): Boolean = sourceType != TriggerSourceType.MEDICATION &&
        !MorningCheckEscalation.silentUntilDeadline(sourceType) &&
        !sourceType.usesAlarmAudio && !CrisisMode.isFollowUp(sourceType, sourceReferenceId)

    /** How long to wait for speech in ms; null with alarm audio or on a crisis follow-up. */
    fun noSpeechMsFor(sourceType: TriggerSourceType, sourceReferenceId: String?): Long? =
        if (sourceType.usesAlarmAudio ||
            CrisisMode.isFollowUp(sourceType, sourceReferenceId)
        ) {
            null
        } else {
            SpeechPace.CHECK_NO_SPEECH_MS
        }

    /** Number of tokens that contain at least one letter or digit. */
    fun wordCount(text: String): Int =
        text.split(Regex("")).count { it.any { ch -> ch.isLetterOrDigit() } }

    /** From this many words speech counts as background speech. */
    const val BACKGROUND_SPEECH_WORDS = 20

    fun isBackgroundSpeech(text: String): Boolean =
        wordCount(text) >= BACKGROUND_SPEECH_WORDS

    /** A transcript of at most [SHORT_NON_ANSWER_MAX_WORDS] words. */
    fun isShortNonAnswer(transcript: String): Boolean =
        wordCount(transcript) <= SHORT_NON_ANSWER_MAX_WORDS

    /**
     * A REPEAT with a claimed budget speaks the question again; otherwise the [modelLine]
     * is spoken.
     */
    fun nonAnswerLines(
        action: NonAnswerAction,
        modelLine: String,
        question: String,
        budgetClaimed: Boolean,
    ): List<String> = if (action == NonAnswerAction.REPEAT && budgetClaimed) {
        listOf(question)
    } else {
        listOf(modelLine)
    }

    /** After a non-answer: repeat while the budget lasts and not in alarm mode, otherwise leave the question open. */
    fun afterNonAnswer(repeatsUsed: Int, alarmMode: Boolean = false): NonAnswerAction =
        if (repeatsUsed < REPEATS_PER_QUESTION && !alarmMode) NonAnswerAction.REPEAT else NonAnswerAction.LEAVE_OPEN

    /**
     * Next action for the kind of the last host turn; a null [kind] means nothing usable was
     * heard. Repeats are only allowed while [repeatsUsed] is below [REPEATS_PER_QUESTION].
     */
    fun decide(kind: HostTurnKind?, repeatsUsed: Int): SessionAction {
        val canRepeat = repeatsUsed < REPEATS_PER_QUESTION
        return when (kind) {
            null -> if (canRepeat) SessionAction.REPEAT else SessionAction.CLOSE
            HostTurnKind.ANSWER_WITH_QUESTION -> SessionAction.ANSWER_THEN_ADVANCE
            HostTurnKind.QUESTION_ONLY -> if (canRepeat) SessionAction.ANSWER_THEN_REPEAT else SessionAction.ANSWER_THEN_SKIP
            HostTurnKind.REPEAT_REQUEST -> if (canRepeat) SessionAction.REPEAT else SessionAction.CLOSE
            HostTurnKind.ANSWER -> SessionAction.RESOLVE_AND_ADVANCE
        }
    }
}
