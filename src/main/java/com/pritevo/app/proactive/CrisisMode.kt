package com.pritevo.app.proactive

import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.ui.detectsStopIntent
import com.pritevo.app.util.matchesYesNo
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessageResolver
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

/**
 * Crisismodus: pure functies en vaste zinnen voor paniek- en zorgmomenten.
 */
object CrisisMode {

    // ---------- Constanten ----------
    const val EXTRA_LISTEN_AFTER_NO_MS = 2 * 60_000L
    /**
     * Milliseconds, like the other timing constants here: 20_000 is 20 seconds.
     */
    const val NO_SPEECH_MS = 20_000L
    const val STILL_HERE_AFTER_MS = 45_000L
    /**
     * 3 * 60_000 = 180 000 ms, or three minutes.
     */
    const val SILENCE_TO_FAMILY_ASK_MS = 3 * 60_000L
    /**
     * Counted in minutes, not milliseconds, unlike the neighbouring constants.
     */
    const val FAMILY_OFFER_MINUTES = 10
    const val FAMILY_ANSWER_WINDOW_MS = 60_000L
    /**
     * 30 * 60_000 = 1 800 000 ms, or thirty minutes.
     */
    const val RECORDING_REPLAY_BRAKE_MS = 30 * 60_000L

    /**
     * Same text as the "self_harm" distress kind that startsCrisis accepts.
     */
    const val KIND_SELF_HARM = "self_harm"
    /**
     * Also listed in KNOWN_STEPS, so isValidStep accepts it.
     */
    const val STEP_CHECK_RECOVERY = "check_recovery"
    /**
     * Chosen by familyAlertReason for every kind except SELF_HARM.
     */
    const val FAMILY_ALERT_REASON = "Paniekaanval, geen antwoord meer"
    const val SELF_HARM_FAMILY_ALERT_REASON = "Moeilijk moment, geen antwoord meer"

    // ---------- Vaste zinnen (NL) ----------
    const val FOLLOW_UP_QUESTION = ""
    const val SELF_HARM_FOLLOW_UP_QUESTION = ""
    private const val FOLLOW_UP_TITLE = ""
    /**
     * Dutch master text; its English form is looked up in englishOf by this exact string.
     */
    const val ASK_FAMILY =
        "Ik hoor je niet meer. Zal ik je familie waarschuwen?"
    const val FAMILY_NOTIFIED_LINE = ""
    const val CLOSING_RECOVERED = ""
    /**
     * Passed through closingWithAnnouncement, which translates it via englishOf, so any edit here
     * also changes the lookup key.
     */
    const val CLOSING_STOP =
        "Goed, ik laat je. Ik kom over tien minuten even kijken."
    const val CLOSING_SILENCE =
        "Ik laat je even met rust. Ik kom straks nog even bij je kijken."

    /** Engelse vertaling van alle vaste NL-zinnen van deze module. */
    private val englishOf: Map<String, String> by lazy {
        // Built lazily because it reads STILL_HERE_VARIANTS and STILL_HERE_VARIANTS_EN, which are
        // non-const vals declared further down; an eager initializer would run before they are set
        // and see null.
        buildMap {
            // Pairs by position, so the English list must be at least as long as the Dutch list
            // and in the same order, or this throws IndexOutOfBoundsException on first use.
            STILL_HERE_VARIANTS.forEachIndexed { i, nl -> put(nl, STILL_HERE_VARIANTS_EN[i]) }
            put(
                ASK_FAMILY,
                "I can't hear you anymore. Shall I alert your family?",
            )
            // Keys are the constants themselves, so editing a Dutch constant moves its key with
            // it; only the English text here must be kept in step by hand.
            put(CONFIRM_RECOVERY, "Are you sure? Otherwise I'll stay a little longer.")
            put(STAY_A_BIT, "Alright, I'll stay with you a bit longer. How are you now?")
            put(CLOSING_RECOVERED, "Good that it's easing. I'll come and check on you again later.")
            put(CLOSING_STOP, "Alright, I'll leave you be. I'll check in again in ten minutes.")
            put(CLOSING_SILENCE, "I'll leave you in peace for a moment. I'll check on you again later.")
            put(
                FAMILY_NOTIFIED_LINE,
                "I'm letting your family know you had a hard moment.",
            )
            put(
                CONFIRM_STOP,
                "Do you want me to stop? Then I'll check in again in ten minutes.",
            )
            put(FOLLOW_UP_QUESTION, "How are you now? Has the panic eased?")
            put(SELF_HARM_FOLLOW_UP_QUESTION, "How are you now? Are you safe?")
            put(FOLLOW_UP_TITLE, "How are you now?")
        }
    }
    const val STAY_A_BIT = ""

    /** Engelse varianten van [STILL_HERE_VARIANTS], in dezelfde volgorde. */
    private val STILL_HERE_VARIANTS_EN = listOf(
        "I'm still here. Breathe slowly, you don't have to say anything. How are you now?",
        "I stayed right here. Take your time, I'll wait. Is it going a little better?",
        "I'm still with you. You don't have to talk. Say something when you can.",
    )

    /**
     * Dutch master text; translated through englishOf.
     */
    const val CONFIRM_RECOVERY =
        "Zeker weten? Ik blijf anders nog even."
    const val CONFIRM_STOP =
        "Wil je dat ik stop? Dan kom ik over tien minuten nog even kijken."
    /**
     * Always the first variant; callers that want variety use STILL_HERE_VARIANTS directly.
     */
    val STILL_HERE: String
        get() = STILL_HERE_VARIANTS[0]

    /**
     * Order matters: englishOf maps each entry to the entry at the same index in
     * STILL_HERE_VARIANTS_EN.
     */
    val STILL_HERE_VARIANTS: List<String> = listOf(
        "Ik ben er nog. Adem rustig door, je hoeft niets te zeggen. Hoe gaat het nu?",
        "Ik ben hier gebleven. Neem je tijd, ik wacht. Lukt het een beetje?",
        "Ik zit nog bij je. Je hoeft niet te praten. Zeg maar iets als je kunt.",
    )

    /** Vaste zin in de taal van de gebruiker; onbekende zinnen blijven ongewijzigd. */
    fun inHostLanguage(text: String, lang: String = HostLanguage.current): String =
        if (HostLanguage.isDutch(lang)) text else (englishOf[text] ?: text)

    /**
     * Only SELF_HARM gets the self-harm reason; PANIC and any other kind get the panic reason.
     */
    fun familyAlertReason(kind: CrisisKind): String =
        if (kind == CrisisKind.SELF_HARM) SELF_HARM_FAMILY_ALERT_REASON else FAMILY_ALERT_REASON

    // ---------- Compleet antwoord ----------
    /** Plakt de crisisvraag achter een antwoord dat zelf geen vraag stelt. */
    fun completeReply(reply: String, crisisQuestion: String?): String {
        // A null or blank question gives an empty lead, and the reply is then returned unchanged.
        val lead = crisisQuestion?.trim().orEmpty()
        // Any '?' in the reply counts as already asking: reply "Rustig ademen." with question "
        // Hoe gaat het? " gives "Rustig ademen. Hoe gaat het?", but "Gaat het?" stays as it is.
        return if (lead.isNotEmpty() && !reply.contains('?')) {
            val r = reply.trimEnd()
            // An empty or whitespace-only reply is replaced by the question alone.
            if (r.isEmpty()) lead else "$r $lead"
        } else {
            reply
        }
    }

    // ---------- Signalering ----------

    val PANIC_WORDS = Regex(
        "\\b(paniek\\w*|angst\\w*|bang(?!\\s+(?:dat|om)\\b)|benauwd|hyperventil\\w*|ik stik|hartkloppingen|doodsbang|ik ga dood|duizelig|trillen|ik krijg geen lucht)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Allows one optional word between negation and complaint, so "geen echte paniek" matches;
     * cleanHostText blanks these out before PANIC_WORDS is tried.
     */
    val PANIC_NEGATED = Regex(
        "\\b(geen|zonder|niet)\\s+(\\w+\\s+)?(pijn|zeer|verdriet\\w*|droevig|somber|down|eenzaam\\w*|angst\\w*|bang|benauwd|duizelig|klachten|last|paniek\\w*|zorgen)\\b",
        RegexOption.IGNORE_CASE,
    )

    private val WHITESPACE = Regex("")

    /**
     * Null or blank text never signals panic.
     */
    fun mentionsPanic(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        // Runs on the cleaned text, so a negated complaint such as "niet bang" cannot trigger;
        // PANIC_WORDS itself also skips "bang dat" and "bang om".
        return PANIC_WORDS.containsMatchIn(cleanHostText(text))
    }

    /**
     * An explicit distress kind "panic" or "self_harm" starts a crisis whatever the text says;
     * hostDistressed is ignored and only the other kinds fall back to text matching.
     */
    fun startsCrisis(
        hostText: String?,
        @Suppress("UNUSED_PARAMETER") hostDistressed: Boolean,
        distressKind: String?,
    ): Boolean = when (distressKind) {
        "panic" -> true
        "self_harm" -> true
        else -> mentionsPanic(hostText)
    }

    /** Haalt ontkende klachten weg en houdt alleen woorden met meer dan één letter of cijfer over. */
    private fun cleanHostText(text: String): String =
        text.lowercase()
            .replace(PANIC_NEGATED, " ")
            .split(WHITESPACE)
            .filter { it.count(Char::isLetterOrDigit) > 1 }
            .joinToString(" ")

    /**
     * Herstel is clausegebaseerd: één clausule met herstel en zonder ontkenning
     * is genoeg, een rode vlag sluit herstel uit.
     */
    fun isRecovery(text: String?): Boolean {
        // Lowercased once, and the red-flag check runs first so it overrides any recovery wording.
        if (text.isNullOrBlank()) return false
        val t = text.lowercase()
        if (isRedFlag(t)) return false
        // Each clause is judged on its own, so a negation in one clause does not cancel recovery
        // stated in another.
        return CLAUSE_SPLIT.split(t).any { clause ->
            RECOVERY.containsMatchIn(clause) && !NOT_RECOVERY.containsMatchIn(clause)
        }
    }

    /** Beoordeelt het antwoord op de nazorgvraag. */
    fun answersRecovery(text: String?): Boolean {
        // Order decides: isRecovery may accept first, then FOLLOW_UP_NOT_OK vetoes, so "gaat goed,
        // bijna weg" fails on "bijna" unless isRecovery already accepted it.
        if (text.isNullOrBlank()) return false
        if (isRecovery(text)) return true
        val t = text.lowercase()
        if (FOLLOW_UP_NOT_OK.containsMatchIn(t)) return false
        if (FOLLOW_UP_OK.containsMatchIn(t)) return true
        // A null result from matchesYesNo counts as not recovered.
        return matchesYesNo(text) == true
    }

    /**
     * Restarts on a panic word that is not also a recovery statement, or on a plain no to the
     * follow-up question.
     */
    fun answerRestartsCrisis(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        if (mentionsPanic(text) && !isRecovery(text)) return true
        return matchesYesNo(text) == false
    }

    /**
     * Accepts either a recovery statement or a short confirmation at the very start of the trimmed
     * text.
     */
    fun isConfirmation(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val t = text.lowercase().trim()
        return isRecovery(t) || CONFIRMATION.containsMatchIn(t)
    }

    /** Stopverzoek, behalve wanneer "stoppen" over iets anders gaat ("kan niet stoppen"). */
    fun isStopRequest(text: String?): Boolean {
        // Null or blank is never a stop request.
        if (text.isNullOrBlank()) return false
        val t = text.lowercase()
        // Checked before the stop detectors, so "het stopt niet", "ik kan niet stoppen" and
        // "stoppen met" are never read as a request to stop; the regex is compiled on every call.
        if (Regex("\\b(stopt|kan niet stoppen|stoppen met)\\b").containsMatchIn(t)) return false
        return ConversationClosers.isStop(text) ||
            detectsStopIntent(text) ||
            LEAVE_ME_ALONE.containsMatchIn(normalized(t))
    }

    private fun normalized(text: String): String =
        text.lowercase()
            .replace(Regex(""), " ")
            .trim()
            .replace(WHITESPACE, " ")

    /** Korte sluitwoorden, nadat opvulwoorden zijn weggehaald. */
    fun isWeakCloser(text: String?): Boolean {
        // The result must equal a set entry exactly, so a closer word inside a longer sentence
        // does not count.
        if (text.isNullOrBlank()) return false
        val cleaned = WEAK_FILLER.replace(normalized(text), " ")
            .replace(WHITESPACE, " ")
            .trim()
        return cleaned in WEAK_CLOSERS
    }

    /** Een korte, kale "ja" zonder paniek-, "nog wat"- of verslechteringssignaal. */
    fun isBareYes(text: String?): Boolean {
        // Any panic word, "nog wat"-type remainder or worsening rules out a bare yes, even if a
        // yes is present.
        if (text.isNullOrBlank()) return false
        if (mentionsPanic(text) || stillSome(text) || saysWorse(text)) return false
        val words = normalized(text).split(*charArrayOf())
        // Needs a definite yes from matchesYesNo and at most four pieces after splitting.
        return matchesYesNo(text) == true && words.size <= 4
    }

    // ---------- Herstel ----------

    val RECOVERY = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    val NOT_RECOVERY = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    /**
     * "maar" only splits when surrounded by whitespace: "rustiger maar nog bang" gives two
     * clauses, but "maart" stays whole.
     */
    private val CLAUSE_SPLIT = Regex("[.!?;,]+|\\s+maar\\s+", RegexOption.IGNORE_CASE)
    /**
     * Whole words only; any hit makes answersRecovery return false unless isRecovery already
     * accepted the answer.
     */
    private val FOLLOW_UP_NOT_OK = Regex(
        "\\b(niet|bijna|nooit|mis|slechter|erger)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Examples that match: "gaat het weer beter", "is helemaal gezakt", "ik ben weer rustig",
     * "goed hoor".
     */
    private val FOLLOW_UP_OK = Regex(
        "\\b(gaat (het )?(wel |weer |nu )?(goed|prima|beter|ok\u00e9|oke)|is (helemaal )?(weg|gezakt|over|voorbij)|geen paniek meer|ik ben (weer )?(rustig|ok\u00e9|oke)|goed hoor)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Een korte, expliciete bevestiging aan het begin van het antwoord ("zeker niet" telt niet). */
    private val CONFIRMATION = Regex(
        "^(ja|jawel|jazeker|ok\u00e9|oke|ok|okay|prima|goed|zeker|echt|heel zeker|absoluut|inderdaad|klopt|ja hoor|ja zeker|ja echt|dat klopt|weet ik zeker)(?![\\p{L}\\p{N}])(?!\\s+niet\\b)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Anchored at both ends, so the whole normalized text must be the phrase: "laat mij alleen"
     * matches, "laat me niet alleen" does not.
     */
    private val LEAVE_ME_ALONE = Regex("^laat (me|mij)( maar)?( (even )?met rust| alleen)?$")
    private val WEAK_FILLER = Regex("")
    /**
     * Compared against text that has been lowercased and trimmed, so entries must be lowercase.
     */
    private val WEAK_CLOSERS = setOf(
        "genoeg", "klaar", "", "einde", "", "tot ziens",
    )

    // ---------- Stappen ----------
    /** Toegestane interne step-id's. */
    val KNOWN_STEPS: Set<String> = setOf(
        "breathing", "breathing2", "grounding", "sit_water",
        "family_offer", "medical_check", "check_recovery",
    )

    /** Prefix voor een step die een opgenomen berichtje afspeelt; het id staat erachter. */
    const val RECORDING_STEP_PREFIX = "recording:"

    /**
     * "abc" becomes "recording:abc", which isValidStep accepts; the bare prefix "recording:" is
     * rejected.
     */
    fun recordingStep(id: String): String = RECORDING_STEP_PREFIX + id

    /** Bekende step, of een recording-step met een niet-leeg id. */
    fun isValidStep(step: String?): Boolean =
        step != null && (step in KNOWN_STEPS ||
            step.startsWith(RECORDING_STEP_PREFIX) && step.length > RECORDING_STEP_PREFIX.length)

    // ---------- Rode vlaggen + voortgang ----------
    val RED_FLAG = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Up to two words may sit between negation and complaint: "geen echte drukkende pijn" matches;
     * a match anywhere cancels isRedFlag for the whole text.
     */
    val RED_FLAG_NEGATED = Regex(
        "\\b(geen|zonder|niet)\\s+(\\w+\\s+){0,2}(pijn|druk|uitstraling)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Anchored at the start, and the lookahead stops "nee" from matching inside "neem"; "niet
     * echt" counts as a bare no.
     */
    private val BARE_NO = Regex(
        "^(nee|neen|nope|niet|helemaal niet|gelukkig niet)(?![\\p{L}\\p{N}])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Whole-word matches only; saysImproving checks STILL_SOME and WORSE first, which can veto.
     */
    private val IMPROVING = Regex(
        "\\b(beter|rustiger|kalmer|zakt|zakken|zakte|minder (benauwd|bang|erg|paniek)|gaat wat|wordt rustig|wordt minder)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val STILL_SOME = Regex(
        "\\b(nog een beetje|nog wel|nog niet helemaal|niet helemaal|nog steeds|nog altijd|nog benauwd|nog bang|nog wat)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * "niet beter" is here, so it vetoes IMPROVING's match on "beter" inside saysImproving.
     */
    private val WORSE = Regex("\\b(erger|slechter|niet beter|weer erger|het stopt niet)\\b", RegexOption.IGNORE_CASE)

    /**
     * Needs a red-flag match and no negated complaint anywhere in the same text.
     */
    fun isRedFlag(text: String?): Boolean =
        !text.isNullOrBlank() &&
            RED_FLAG.containsMatchIn(text) &&
            !RED_FLAG_NEGATED.containsMatchIn(text)

    /**
     * Whole words only: "borst" matches, "borstkas" does not; the regex is compiled on every call.
     */
    fun isMedicalQuestion(question: String?): Boolean =
        !question.isNullOrBlank() &&
            Regex("\\b(borst|linkerarm|kaak)\\b", RegexOption.IGNORE_CASE).containsMatchIn(question)

    /** Ontkent een rode vlag: een ontkende klacht of een kaal "nee" aan het begin. */
    fun deniesRedFlag(text: String?): Boolean {
        // A text that still reads as a red flag can never count as a denial.
        if (text.isNullOrBlank() || isRedFlag(text)) return false
        // Leading dots, commas and spaces are stripped so the anchored BARE_NO still fits: ". nee
        // hoor" becomes "nee hoor" and matches.
        val t = text.lowercase().trim().trimStart('.', ',', ' ')
        return RED_FLAG_NEGATED.containsMatchIn(t) || BARE_NO.containsMatchIn(t)
    }

    fun saysImproving(text: String?): Boolean {
        // "beter, maar nog wel wat" fails on STILL_SOME, and "niet beter" fails on WORSE, before
        // IMPROVING is tried.
        if (text.isNullOrBlank() || stillSome(text) || WORSE.containsMatchIn(text)) return false
        return IMPROVING.containsMatchIn(text)
    }

    fun stillSome(text: String?): Boolean =
        !text.isNullOrBlank() && STILL_SOME.containsMatchIn(text)

    fun saysWorse(text: String?): Boolean =
        !text.isNullOrBlank() && WORSE.containsMatchIn(text)

    fun asksRepeat(text: String?): Boolean =
        !text.isNullOrBlank() && REPEAT_WORDS.containsMatchIn(text)

    // ---------- Recording ----------

    data class RecordingRequest(
        val memberName: String?,
        val id: String?,
        val repeat: Boolean,
    )

    /**
     * Matches "berichtje", "bericht van", or "laat … horen" and "speel … af" with any words
     * between, such as "speel het bericht van oma af".
     */
    private val RECORDING_WORDS = Regex(
        "\\b(?:berichtje|bericht van)\\b|\\blaat\\b.+\\bhoren\\b|\\bspeel\\b.+\\baf\\b",
        RegexOption.IGNORE_CASE,
    )

    private val REPEAT_WORDS = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    /** Eerste familielid uit de berichtenindex dat in de tekst genoemd wordt. */
    private fun namedMember(text: String, index: List<VoiceMessage>): String? {
        // Members are tried in index order, not in the order they appear in the text, so when
        // several are named the one that comes first in the index wins.
        val tokens = Regex("").findAll(text).map { it.value }.toList()
        return index.map { it.memberName }.distinct().firstOrNull { name ->
            tokens.any { VoiceMessageResolver.sameMember(name, it) }
        }
    }

    /**
     * Herkent een verzoek om een opgenomen berichtje af te spelen. Een herhaalwoord
     * telt alleen samen met een berichtwoord of binnen een herhaalcontext.
     */
    fun parseRecordingRequest(
        text: String?,
        index: List<VoiceMessage>,
        repeatContext: Boolean = false,
    ): RecordingRequest? {
        // A repeat word alone only counts when repeatContext is set; with neither trigger nor
        // repeat the result is null.
        if (text.isNullOrBlank()) return null
        val trigger = RECORDING_WORDS.containsMatchIn(text)
        val repeat = REPEAT_WORDS.containsMatchIn(text) && (trigger || repeatContext)
        if (!trigger && !repeat) return null
        // The request is still returned when no member is named, with memberName and id both null.
        val member = namedMember(text, index)
        // id is null when no member is named or when pick finds nothing.
        val id = member?.let { VoiceMessageResolver.pick(index, it, null)?.id }
        return RecordingRequest(memberName = member, id = id, repeat = repeat)
    }

    /**
     * The timestamp is formatted in the given zone, which defaults to the device zone.
     */
    fun recordingBrakeLog(id: String, playedAtMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val stamp = DateTimeFormatter.ofPattern("")
            .format(Instant.ofEpochMilli(playedAtMillis).atZone(zone))
        return "berichtje niet opnieuw afgespeeld: " + id + "" + stamp
    }

    // ---------- Follow-up ----------
    const val FOLLOW_UP_REF_PREFIX = "distress_"
    /**
     * Starts with FOLLOW_UP_REF_PREFIX, so isFollowUpRef accepts both kinds, and kindOfFollowUpRef
     * must test this longer prefix to tell them apart.
     */
    const val SELF_HARM_FOLLOW_UP_REF_PREFIX = "distress_sh_"

    /**
     * The night runs from 22:00 through 06:59 local time; lateFollowUpAt moves targets in this
     * window to 07:00.
     */
    const val NIGHT_START_HOUR = 22
    const val NIGHT_END_HOUR = 7

    /**
     * 10 minutes, 30 minutes and 2 hours after the crisis; only the last is moved out of the
     * night.
     */
    val FOLLOW_UP_OFFSETS_MS = listOf(10 * 60 * 1000L, 30 * 60 * 1000L, 2 * 60 * 60 * 1000L)

    /**
     * Two fixed offsets only; self-harm follow-ups are never moved to the morning.
     */
    val SELF_HARM_FOLLOW_UP_OFFSETS_MS = listOf(10 * 60 * 1000L, 30 * 60 * 1000L)

    /**
     * 10 hours, or 36 000 000 ms, measured from now.
     */
    const val LATE_FOLLOW_UP_MAX_SHIFT_MS = 10 * 60 * 60 * 1000L

    /**
     * Each follow-up stays valid for 3 hours after its scheduled time.
     */
    const val FOLLOW_UP_VALID_MS = 3 * 60 * 60 * 1000L

    /**
     * Session "abc" gives "distress_abc" for panic and "distress_sh_abc" for self-harm.
     */
    fun followUpRef(sessionId: String, kind: CrisisKind = CrisisKind.PANIC): String =
        if (kind == CrisisKind.SELF_HARM) "$SELF_HARM_FOLLOW_UP_REF_PREFIX$sessionId" else "$FOLLOW_UP_REF_PREFIX$sessionId"

    /**
     * Null or any other reference counts as PANIC.
     */
    fun kindOfFollowUpRef(sourceReferenceId: String?): CrisisKind =
        if (sourceReferenceId?.startsWith(SELF_HARM_FOLLOW_UP_REF_PREFIX) == true) CrisisKind.SELF_HARM
        else CrisisKind.PANIC

    fun isFollowUpRef(sourceReferenceId: String?): Boolean =
        sourceReferenceId?.startsWith(FOLLOW_UP_REF_PREFIX) == true

    /**
     * Both the source type and the "distress_" prefix must match.
     */
    fun isFollowUp(sourceType: TriggerSourceType, sourceReferenceId: String?): Boolean =
        sourceType == TriggerSourceType.JOURNAL_FOLLOWUP && isFollowUpRef(sourceReferenceId)

    /**
     * Tijdstip van de laatste nazorgvraag: valt die in de nacht, dan schuift hij naar
     * 07:00; ligt dat voor [morningFloorMinute] (minuut van de dag), dan naar die minuut.
     * Meer dan [LATE_FOLLOW_UP_MAX_SHIFT_MS] na [now] geeft null.
     */
    fun lateFollowUpAt(now: Long, zone: ZoneId, morningFloorMinute: Int?): Long? {
        // Starts from the last panic offset: 2 hours after now.
        val rawTarget = FOLLOW_UP_OFFSETS_MS.last() + now
        val local = Instant.ofEpochMilli(rawTarget).atZone(zone)
        var target = when {
            // Now 21:30 gives a raw 23:30, so the target becomes 07:00 the next day, 9.5 hours
            // later, which is within the limit.
            local.hour >= NIGHT_START_HOUR -> local.toLocalDate().plusDays(1).atTime(NIGHT_END_HOUR, 0).atZone(zone)
            // Raw 03:00 stays on the same date and moves to 07:00.
            local.hour < NIGHT_END_HOUR -> local.toLocalDate().atTime(NIGHT_END_HOUR, 0).atZone(zone)
            else -> local
        }
        // Also applies to daytime targets, but only pushes later: with a floor of 480 (08:00),
        // 07:00 (minute 420) becomes 08:00, while 13:00 (minute 780) stays put.
        if (morningFloorMinute != null) {
            val minuteOfDay = target.hour * 60 + target.minute
            if (minuteOfDay < morningFloorMinute) {
                target = target.toLocalDate()
                    .atTime(morningFloorMinute / 60, morningFloorMinute % 60).atZone(zone)
            }
        }
        val shifted = target.toInstant().toEpochMilli()
        // Now 20:30 gives a raw 22:30, moved to 07:00 next day, 10.5 hours ahead, so the result is
        // null; a morning floor can also push a target past the limit.
        return if (shifted - now > LATE_FOLLOW_UP_MAX_SHIFT_MS) null else shifted
    }

    /**
     * Nazorgvragen na een crisis. Bij paniek volgt de laatste via [lateFollowUpAt]
     * en vervalt die als hij te ver zou verschuiven.
     */
    fun followUps(
        sessionId: String,
        now: Long,
        kind: CrisisKind = CrisisKind.PANIC,
        zone: ZoneId = ZoneId.systemDefault(),
        morningFloorMinute: Int? = null,
        lang: String = HostLanguage.current,
    ): List<TriggerCandidate> {
        val selfHarm = kind == CrisisKind.SELF_HARM
        val offsets = if (selfHarm) SELF_HARM_FOLLOW_UP_OFFSETS_MS else FOLLOW_UP_OFFSETS_MS
        val question = inHostLanguage(if (selfHarm) SELF_HARM_FOLLOW_UP_QUESTION else FOLLOW_UP_QUESTION, lang)
        val status = TriggerStatus.PENDING
        val created = now
        // Ids use index + 1 ("journal_distress_abc_1", _2, _3), so a dropped late follow-up leaves
        // a gap at _3 rather than renumbering.
        return offsets.mapIndexedNotNull { index, offset ->
            val triggerAt = if (selfHarm || index < offsets.lastIndex) {
                now + offset
            } else {
                // Drops only this last candidate when lateFollowUpAt returns null; the earlier
                // ones are kept.
                lateFollowUpAt(now, zone, morningFloorMinute) ?: return@mapIndexedNotNull null
            }
            TriggerCandidate(
                id = "journal_distress_${sessionId}_${index + 1}",
                category = ConsentScope.WELLBEING_QUESTIONS,
                sourceType = TriggerSourceType.JOURNAL_FOLLOWUP,
                sourceReferenceId = followUpRef(sessionId, kind),
                title = inHostLanguage(FOLLOW_UP_TITLE, lang),
                spokenMessage = question,
                visualMessage = question,
                scheduledAt = triggerAt,
                validUntil = triggerAt + FOLLOW_UP_VALID_MS,
                priority = Priority.P3,
                requiresExactTiming = true,
                status = status,
                createdAt = created,
            )
        }
    }

    // ---------- Sluitlijn + journaal ----------
    /** Afsluitzin, eventueel gevolgd door de melding dat de familie op de hoogte wordt gebracht. */
    fun closingWithAnnouncement(line: String, announce: Boolean, lang: String = HostLanguage.current): String =
        if (announce) "${inHostLanguage(line, lang)} ${inHostLanguage(FAMILY_NOTIFIED_LINE, lang)}" else inHostLanguage(line, lang)

    /** Journaalregel met de duur in hele minuten, naar boven afgerond en minstens 1. */
    fun journalSummary(
        startedAt: Long,
        endedAt: Long,
        how: CrisisEnd,
        kind: CrisisKind = CrisisKind.PANIC,
        hostName: String? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Rounds up to whole minutes: 61 000 ms gives (61 000 + 59 999) / 60 000 = 2; a zero or
        // negative duration gives at least 1.
        val minutes = maxOf(1L, (endedAt - startedAt + 59_999L) / 60_000L)
        // hostName and zone only affect the self-harm line; the panic line ignores them.
        return if (kind == CrisisKind.SELF_HARM) {
            "${careMomentLine(hostName, startedAt, zone)}, duur $minutes min, afgesloten als ${how.label}"
        } else {
            "Paniekaanval, duur $minutes min, afgesloten als ${how.label}"
        }
    }

    /** Zorgmomentregel met de naam van de gebruiker, of "Je naaste" zonder naam. */
    fun careMomentLine(hostName: String?, startedAt: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val time = DateTimeFormatter.ofPattern("")
            .format(Instant.ofEpochMilli(startedAt).atZone(zone))
        // A null, empty or whitespace-only name falls back to "Je naaste".
        val name = hostName?.trim().orEmpty().ifEmpty { "Je naaste" }
        return "$name had om " + time + ""
    }

    /**
     * Returns null for PANIC and any other kind except SELF_HARM.
     */
    fun wireKind(kind: CrisisKind): String? =
        if (kind == CrisisKind.SELF_HARM) "zorgmoment" else null

    fun journalEventType(kind: CrisisKind): String =
        if (kind == CrisisKind.SELF_HARM) "zorgmoment" else "paniekaanval"

    /**
     * Both log lines come from DecisionLog; logEnded passes the end reason's label.
     */
    fun logStarted(): String = DecisionLog.crisisStarted()
    fun logEnded(how: CrisisEnd): String = DecisionLog.crisisEnded(how.label)

    /**
     * Serialized with kotlinx.serialization, so renaming or retyping a property changes the
     * encoded form that other code reads.
     */
    @Serializable
    data class RequestPayload(
        val active: Boolean,
        val startedAtIso: String,
        val turn: Int,
        val minutes: Int,
        val stepsDone: List<String>,
        val lastQuestion: String?,
        val improving: Boolean,
        val recordingRequested: Boolean,
        val redFlag: Boolean,
    )
}
