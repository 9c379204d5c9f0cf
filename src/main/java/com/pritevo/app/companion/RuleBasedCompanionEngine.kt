/*
 * Turns one user utterance into a companion reply by running a fixed chain of checks on the
 * trimmed, lowercased text and returning at the first match. The order is isolation cues, call
 * prefixes, alarm cues, agenda questions, capability patterns, parseable reminders, and finally
 * small talk. The alarm and reminder branches write to the agenda repository, and the question
 * branch reads from it. The call branch only hands back a name in callTarget for the caller to
 * resolve. Every reply text is picked per call from the lang supplier, and small-talk answers may
 * also pass through the optional personality learner.
 */
package com.pritevo.app.companion

import com.pritevo.app.agenda.AgendaFormat
import com.pritevo.app.agenda.AgendaRepository
import com.pritevo.app.agenda.NaturalLanguageAgendaParser
import com.pritevo.app.locale.HostLanguage
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Rule-based companion engine. It recognises loneliness, call requests,
 * alarms, agenda questions, capability questions and spoken reminders, and
 * falls back to small talk for anything else.
 */
class RuleBasedCompanionEngine(
    private val agenda: AgendaRepository,

    private val personalityLearner: PersonalityLearner? = null,
    private val zone: ZoneId = ZoneId.of("Europe/Amsterdam"),
    /** Supplies the current host language. */
    private val lang: () -> String = { HostLanguage.current },
) : CompanionEngine {

    /** Picks the Dutch or English text for the current host language. */
    private fun pickLocalized(nl: String, en: String): String = HostLanguage.pick(nl, en, lang())

    // Returns at the first branch that matches, so a phrase meant for a later branch never reaches
    // it once an earlier cue hits. For example, "ik ben alleen, zet een alarm" gets the support
    // reply and no alarm is stored.
    override suspend fun reply(turn: CompanionTurn, isStale: () -> Boolean): CompanionReply {
        // Original casing is kept in text for name extraction and for the parser, while lower is
        // used only for matching cues.
        val text = turn.userText.trim()
        val lower = text.lowercase()

        // Loneliness first.
        if (ISOLATION_CUES.any { lower.contains(it) }) {
            // Checked first so that expressions of loneliness or sadness are answered with support
            // before any command handling.
            return CompanionReply(
                pickLocalized(
                    nl = "Dat klinkt zwaar, en ik ben blij dat je het zegt. Je hoeft het niet alleen te " +
                        "dragen. Zullen we iemand bellen die je graag mag — of zal ik een moment " +
                        "inplannen om er samen even bij stil te staan?",
                    en = "That sounds hard, and I'm glad you said so. You don't have to carry it alone. " +
                        "Shall we call someone you like, or shall I set aside a moment for us to think " +
                        "about it together?",
                ),
            )
        }

        // "Bel …": pass the spoken name on so the number can be looked up.
        CALL_CUES.firstOrNull { lower.startsWith(it) }?.let { cue ->
            val name = text.substring(cue.length).trim().trim('.', '!', '?')
            // The cue is matched on lower but cut from text, so the caller sees the name as
            // spoken. CALL_CUES is scanned in list order, so "Bel je dochter!" matches "bel je "
            // and gives "dochter", while "Bel Anna." gives "Anna". A blank remainder falls through
            // to the checks below.
            if (name.isNotBlank()) {
                return CompanionReply(
                    text = pickLocalized("Ik zoek het nummer voor je op.", "I'm looking up the number for you."),
                    callTarget = name,
                )
            }
        }

        // Alarms: "Zet een alarm om 7 uur" — stored in the agenda; without a
        // recognised time the alarm goes to the next 08:00.
        if (ALARM_CUES.any { lower.contains(it) }) {
            // Both the parse result and its whenDateTime may be null, and either case leads to the
            // 08:00 fallback below.
            val parsed = NaturalLanguageAgendaParser.parse(text)
            val whenMillis = parsed?.whenDateTime
                ?.atZone(zone)
                ?.toInstant()
                ?.toEpochMilli()
                ?: run {
                    val now = LocalTime.now(zone)
                    val todayAtEight = LocalDate.now(zone).atTime(8, 0)
                    // Uses a strict isBefore. At 07:30 the alarm goes to today 08:00, but at
                    // exactly 08:00 or later it goes to 08:00 tomorrow.
                    val nextEight = if (now.isBefore(LocalTime.of(8, 0))) todayAtEight else todayAtEight.plusDays(1)
                    nextEight.atZone(zone).toInstant().toEpochMilli()
                }
            // A missing or blank parsed title becomes "Alarm".
            val alarmTitle = parsed?.title?.takeIf { it.isNotBlank() } ?: "Alarm"
            // Titles already containing "alarm" in any case are kept as they are. Otherwise the
            // prefix is added, so "wekker" becomes "Alarm: wekker".
            val title = if (alarmTitle.lowercase().contains("alarm")) alarmTitle
            else "Alarm: $alarmTitle"
            // Stores the entry at the resolved epoch milliseconds, whether parsed or defaulted,
            // before the confirmation is built.
            agenda.captureAt(title, whenMillis)
            // The confirmation formats the same millis that were stored, so the spoken time
            // matches the agenda entry.
            val whenText = AgendaFormat.whenText(whenMillis, lang = lang())
            return CompanionReply(
                pickLocalized(
                    nl = "Ik heb een alarm gezet voor $whenText. Ik zal je dan wakker maken.",
                    en = "I've set an alarm for $whenText. I'll wake you then.",
                ),
            )
        }

        // "Wat staat er op mijn agenda" — speak the upcoming planning back.
        if (RECALL_CUES.any { lower.contains(it) }) {
            // Only looks ahead seven days. An empty result gets its own reply instead of an empty
            // list.
            val upcoming = agenda.upcoming(withinDays = 7)
            if (upcoming.isEmpty()) {
                return CompanionReply(
                    pickLocalized(
                        "Er staat niets in je agenda voor de komende dagen. Rustig aan dus.",
                        "There's nothing in your agenda for the coming days. So take it easy.",
                    ),
                )
            }
            // The host language is read once for the whole join rather than once per item.
            val nl = HostLanguage.isDutch(lang())
            // Items are joined with ", ". In Dutch this gives, for example, "tandarts om <when>,
            // koffie om <when>", and the English form places the time directly after the title.
            val list = upcoming.joinToString(", ") {
                if (nl) "${it.title} om ${AgendaFormat.whenText(it.whenEpochMillis)}"
                else "${it.title} ${AgendaFormat.whenText(it.whenEpochMillis, lang = lang())}"
            }
            return CompanionReply(
                pickLocalized("Dit staat er gepland: $list.", "Here's what is planned: $list."),
            )
        }

        // Capability questions are checked before reminder capture, so
        // "Wat kan ik hier doen?" lands on the overview instead of the agenda.
        if (HELP_CUES.any { Regex(it).containsMatchIn(lower) }) {
            // Each HELP_CUES string is compiled into a Regex on every check, and any single match
            // is enough. Patterns ending in \s*$ match only when the question closes the text, so
            // "hoe werkt het hier" matches but "hoe werkt het alarm" does not.
            return CompanionReply(
                pickLocalized(
                    nl = HELP_OVERVIEW,
                    en = HELP_OVERVIEW_EN,
                ),
            )
        }

        // A reminder spoken in plain words belongs in the agenda, not in small talk.
        if (NaturalLanguageAgendaParser.parse(text) != null) {
            // The parse above only tests whether a date or time is present. The whole trimmed text
            // goes to capture, and the reply uses the title and time from the returned item.
            val item = agenda.capture(text)
            return CompanionReply(
                pickLocalized(
                    nl = "Ik heb genoteerd dat je ${item.title} hebt, " +
                        "${AgendaFormat.whenText(item.whenEpochMillis)}. Ik houd het voor je in " +
                        "de gaten en herinner je er op tijd aan.",
                    en = "I've noted that you have ${item.title}, " +
                        "${AgendaFormat.whenText(item.whenEpochMillis, lang = lang())}. I'll keep " +
                        "an eye on it and remind you in good time.",
                ),
            )
        }

        // Reached only when no cue matched and the parser found nothing.
        return CompanionReply(smallTalk(lower))
    }

    // The checks run in a fixed order, so "hallo, hoe gaat het" gets the greeting and not the
    // how-are-you answer. Matching is by substring, so a cue may hit inside a longer word.
    private fun smallTalk(lower: String): String {
        if (GREETINGS.any { lower.contains(it) }) return personalize(pickLocalized(
            "Hallo! Fijn dat je er bent. Hoe gaat het met je vandaag?",
            "Hello! So glad you're here. How are you doing today?",
        ))
        if (THANKS.any { lower.contains(it) }) return personalize(pickLocalized(
            "Graag gedaan. Ik ben er wanneer je me nodig hebt.",
            "You're welcome. I'm here whenever you need me.",
        ))
        if (lower.contains("hoe gaat het") || lower.contains("how are you")) {
            return personalize(pickLocalized(
                "Met mij prima, dank je. Belangrijker: hoe voel jij je vandaag?",
                "I'm fine, thank you. More importantly: how are you feeling today?",
            ))
        }
        // Draws one random line from each list independently, and only the one for the current
        // language is used.
        return personalize(pickLocalized(GENERIC_REPLIES.random(), GENERIC_REPLIES_EN.random()))
    }

    /**
     * Personalizes a response with the learned personality profile, if a
     * learner is set.
     */
    private fun personalize(text: String): String {
        // The profile is loaded again on every personalized reply, so changes made by the learner
        // apply from the next reply on.
        return if (personalityLearner != null) {
            val profile = personalityLearner.loadProfile()
            personalityLearner.generatePersonalizedResponse(text, profile)
        } else {
            text
        }
    }

    // Every cue list is matched as a substring of the lowercased text, except CALL_CUES, which
    // must be a prefix, and HELP_CUES, which are regular expressions.
    private companion object {
        val ISOLATION_CUES = listOf(
            "alleen", "eenzaam", "niemand", "lonely", "nobody", "verdrietig", "somber",
        )
        /**
         * The trailing spaces require a word after the cue, so a bare "bel" does not produce a
         * call target.
         */
        val CALL_CUES = listOf("bel je ", "bel ", "kun je bellen ")
        val ALARM_CUES = listOf("alarm", "wekker", "wekkertje", "word wakker")
        /**
         * Both Dutch and English forms are listed, and broad entries such as "wanneer" send many
         * questions to the agenda read-out.
         */
        val RECALL_CUES = listOf(
            "wat staat", "wat heb ik", "wanneer", "mijn agenda",
            "what's on", "what do i have", "when is",
        )
        /**
         * These are also matched by substring, so a short entry such as "hi" can hit inside other
         * words.
         */
        val GREETINGS = listOf("hallo", "hoi", "goedemorgen", "goedemiddag", "goedenavond", "hi", "hello")
        val THANKS = listOf("dank", "bedankt", "thanks", "thank you")
        /**
         * "What can you do" questions — each pattern is searched for anywhere
         * in the lowercased text.
         */
        val HELP_CUES = listOf(
            // "Wat kan ik hier/hiermee (allemaal) doen?"
            """\bwat kan ik( hier| hiermee| met jou| met je| allemaal)*( doen)\b""",
            // "Wat kun (je/jij/u) (allemaal/zoal/nog meer)?"
            """\bwat kun (je|jij|u)( allemaal| zoal| nog meer)?\b""",
            // "Wat kan (jij/u) (allemaal/zoal/nog meer)?"
            """\bwat kan (jij|u)( allemaal| zoal| nog meer)?\b""",
            // "Hoe werkt (het) (hier) (precies)?" — anchored at the end of the text.
            """\bhoe werkt (het|dit|dat|narea|deze app|de app)( allemaal| hier| precies| eigenlijk| nou| dan)?\s*$""",
            // "Hoe werk (je/jij) (precies/eigenlijk/dan)?"
            """\bhoe werk (je|jij)( precies| eigenlijk| dan)?\s*$""",
            // "Waar(mee) kan/kun (je/jij/u) me (allemaal) (mee) helpen?"
            """\bwaar(mee)? (kan|kun) (je|jij|u) (me|mij)( allemaal)?( mee| bij)? helpen\b""",
            // "Wat zijn (je/jouw/uw) functies/mogelijkheden?"
            """\bwat zijn (je|jouw|uw) (functies|mogelijkheden)\b""",
            // "Welke functies?" / "help" / "uitleg"
            """\bwelke functies\b""",
            """^(help|uitleg)\s*$""",
            // "Leg (eens/me) (even) uit (wat je (allemaal) kunt|hoe (het|dit|je) werkt)"
            """\bleg( eens| me| mij| even)* uit (wat je (allemaal )?kunt|hoe (het|dit|je) werkt)\b""",
        )

        /** Fallback replies when nothing else matched. */
        val GENERIC_REPLIES = listOf(
            "Ik ben er voor je. Vertel me iets over je dag, of noem een afspraak dan zet ik hem in je agenda (bijvoorbeeld: \"dokter dinsdag 10:15\").",
            "Ik luister graag. Wil je me iets vertellen over je dag, of zal ik een afspraak voor je onthouden?",
            "Zeg het maar — hoe was je dag tot nu toe, of heb je een afspraak die ik moet noteren?",
            "Ik ben benieuwd. Vertel gerust wat je bezighoudt, of noem een afspraak en ik zet hem in je agenda.",
            "Vertel me gerust wat er speelt, of geef een tijdstip door als ik iets voor je moet onthouden.",
            "Ik heb even niets bijzonders gehoord — hoe gaat het met je, of is er iets dat ik voor je moet noteren?",
            "Wat houdt je vandaag bezig? En zeg het gerust als er een afspraak is die ik in de gaten moet houden.",
            "Ik luister. Als je een tijd en iets over een afspraak noemt, zet ik het meteen voor je klaar.",
        )

        /** English counterparts of [GENERIC_REPLIES]. */
        val GENERIC_REPLIES_EN = listOf(
            "I'm here for you. Tell me something about your day, or mention an appointment and I'll put it in your agenda (for example: \"doctor Tuesday 10:15\").",
            "I like listening. Would you like to tell me something about your day, or shall I remember an appointment for you?",
            "Go ahead. How has your day been so far, or do you have an appointment I should note?",
            "I'm curious. Feel free to tell me what's on your mind, or mention an appointment and I'll put it in your agenda.",
            "Feel free to tell me what's going on, or give me a time if I should remember something for you.",
            "I haven't heard anything in particular. How are you doing, or is there something I should note for you?",
            "What's on your mind today? And do say if there's an appointment I should keep an eye on.",
            "I'm listening. If you mention a time and something about an appointment, I'll set it up for you right away.",
        )

        /**
         * A fixed capability summary, returned whole whenever a HELP_CUES pattern matches.
         */
        const val HELP_OVERVIEW = "Ik ben Narea en ik help je door de dag. Ik kom even langs bij het opstaan, " +
            "het eten en het drinken. Ik wek je op de tijd die je wilt en herinner je aan je " +
            "medicijnen en afspraken. Ik houd je agenda en boodschappenlijst bij, zet je familie " +
            "klaar om te bellen en geef berichtjes door. Ik let mee op oplichting, en in nood is er " +
            "de rode SOS-knop. En ik luister hoe het met je gaat, ook als je je eenzaam of niet " +
            "lekker voelt. Waar wil je meer over weten? Zeg bijvoorbeeld de wekker, de agenda, de " +
            "medicijnen, oplichting of hoe ik op je let."

        /**
         * The English summary, chosen over HELP_OVERVIEW by pickLocalized for a non-Dutch host
         * language.
         */
        const val HELP_OVERVIEW_EN = "I'm Narea and I help you through the day. I drop by when you get up, " +
            "for meals and for drinks. I wake you at the time you want and remind you of your " +
            "medication and appointments. I keep your agenda and shopping list, get your family " +
            "ready to call, and pass on messages. I help watch out for scams, and in an emergency " +
            "there's the red SOS button. And I listen to how you're doing, also when you feel " +
            "lonely or unwell. What would you like to know more about? You could say, for " +
            "example, the alarm, the agenda, the medication, scams or how I look out for you."
    }
}
