package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.memory.PatternDomains
import com.pritevo.app.memory.PatternPhrase

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Zet journaal-gebeurtenissen en -patronen om in [TriggerCandidate]s en kiest de
 * bijbehorende vragen op basis van de context-JSON in `context_json`.
 *
 * Ritme: een follow-up komt pas een dag ná een gebeurtenis, nooit op de dag zelf.
 */
object JournalTriggerSource {

    /**
     * Context key that refreshed reads. A value of "true" always yields event_when "past".
     */
    const val FORCE_PAST = "force_past"

    /**
     * These are matched against the lowercased first word of a topic. Dutch and English forms
     * share one set.
     */
    private val DETERMINERS = setOf(
        "de", "het", "een", "je", "jouw", "uw", "mijn", "m'n", "zijn", "z'n", "haar", "hun",
        "ons", "onze", "die", "dat", "deze", "dit",
        "the", "a", "an", "your", "my", "his", "her", "their", "our",
    )

    /** Vraagtemplates per tense; {onderwerp} wordt vervangen door het onderwerp. */
    internal val PAST_QUESTIONS = listOf(
        "Hoe was {onderwerp}?",
        "Hoe is {onderwerp} gegaan?",
        "Vertel eens, hoe was {onderwerp}?",
    )
    internal val PAST_QUESTIONS_EN = listOf(
        "How was {onderwerp}?",
        "How did {onderwerp} go?",
        "Tell me, how was {onderwerp}?",
    )

    internal val TODAY_QUESTIONS = listOf(
        "Je hebt vandaag {onderwerp}. Hoe voel je je erover?",
        "Vandaag is {onderwerp}. Hoe kijk je ertegenaan?",
        "Er staat vandaag {onderwerp} op je programma. Hoe voel je je erbij?",
    )
    internal val TODAY_QUESTIONS_EN = listOf(
        "You have {onderwerp} today. How do you feel about it?",
        "Today is {onderwerp}. How are you looking at it?",
        "You have {onderwerp} on your programme today. How are you feeling about it?",
    )

    internal val UNDATED_QUESTIONS = listOf(
        "Hoe is het met {onderwerp}?",
        "Ik moest nog denken aan {onderwerp}. Hoe staat het ermee?",
        "Hoe zit het met {onderwerp}?",
    )
    internal val UNDATED_QUESTIONS_EN = listOf(
        "How is {onderwerp}?",
        "I was still thinking about {onderwerp}. How is it going?",
        "How are things with {onderwerp}?",
    )

    /** Stemming-vragen: geen {onderwerp}, dus geen artikel nodig. */
    internal val MOOD_QUESTIONS = listOf(
        "Hoe gaat het nu met je?",
        "Hoe voel je je op dit moment?",
        "Hoe is het vandaag met je? Vertel eens.",
    )
    internal val MOOD_QUESTIONS_EN = listOf(
        "How are you doing right now?",
        "How are you feeling at the moment?",
        "How are you today? Tell me.",
    )

    /** Follow-up op een journaal-gebeurtenis; vervalt [windowDays] dagen na [scheduledAt]. */
    fun candidateForFollowUp(
        journalEventId: String,
        spokenMessage: String,
        visualMessage: String,
        windowDays: Int,
        scheduledAt: Long,
        contextJson: String? = null,
        lang: String = HostLanguage.current,
    ): TriggerCandidate = TriggerCandidate(
        id = "journal_followup_$scheduledAt",
        category = ConsentScope.WELLBEING_QUESTIONS,
        sourceType = TriggerSourceType.JOURNAL_FOLLOWUP,
        sourceReferenceId = journalEventId,
        title = HostLanguage.pick("Vanuit het journaal", "From the journal", lang),
        spokenMessage = spokenMessage,
        visualMessage = visualMessage,
        scheduledAt = scheduledAt,
        validUntil = scheduledAt + windowDays.toLong() * 24 * 60 * 60 * 1000,
        priority = Priority.P3,
        requiresExactTiming = false,
        status = TriggerStatus.PENDING,
        contextJson = contextJson,
        createdAt = System.currentTimeMillis(),
    )

    /** Patroon-voorstel met een onderwerp-context (JSON in `context_json`), zonder vervaltijd. */
    fun candidateForPattern(
        patternId: String,
        spokenMessage: String,
        visualMessage: String,
        scheduledAt: Long,
        contextJson: String? = null,
        lang: String = HostLanguage.current,
    ): TriggerCandidate = TriggerCandidate(
        id = "journal_pattern_${patternId}_$scheduledAt",
        category = ConsentScope.WELLBEING_QUESTIONS,
        sourceType = TriggerSourceType.JOURNAL_PATTERN,
        sourceReferenceId = patternId,
        title = HostLanguage.pick("Vanuit het journaal", "From the journal", lang),
        spokenMessage = spokenMessage,
        visualMessage = visualMessage,
        scheduledAt = scheduledAt,
        priority = Priority.P3,
        requiresExactTiming = false,
        status = TriggerStatus.PENDING,
        contextJson = contextJson,
        createdAt = System.currentTimeMillis(),
    )

    /**
     * Context voor een follow-up: onderwerp, optionele datum en soort ("mood" of anders "event").
     * Zonder onderwerp is er geen context (null).
     */
    fun contextForFollowUp(topic: String?, eventDate: String?, followUpKind: String?): String? {
        val cleanTopic = topic?.trim().orEmpty()
        // A blank topic yields no context at all, never an object without a topic.
        if (cleanTopic.isEmpty()) return null
        return buildJsonObject {
            put("topic", cleanTopic)
            // A blank date is left out rather than stored as an empty string.
            if (!eventDate.isNullOrBlank()) put("event_date", eventDate)
            // Every kind other than "mood", null included, is stored as "event".
            put("follow_up_kind", if (followUpKind == "mood") "mood" else "event")
        }.toString()
    }

    /**
     * Follow-up-moment om 10:00: de dag ná de gebeurtenis, maar nooit eerder dan morgen.
     * Zonder bruikbare [eventDate] wordt het simpelweg morgen.
     */
    fun followUpAt(eventDate: String?, today: LocalDate, zone: ZoneId): Long {
        // Only ISO yyyy-MM-dd parses. Anything else is treated the same as a missing date.
        val event = eventDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val earliest = today.plusDays(1)
        // Uses the day after the event unless that is already before tomorrow. An event three days
        // ago gives tomorrow, an event today gives tomorrow, and an event in five days gives six
        // days from today.
        val day = if (event == null || !event.plusDays(1).isBefore(earliest)) {
            // De dag ná de gebeurtenis zit nog niet in het verleden → doe die.
            event?.plusDays(1) ?: earliest
        } else earliest
        // The time is 10:00 in the given zone, not in UTC.
        return day.atTime(10, 0).atZone(zone).toInstant().toEpochMilli()
    }

    internal fun withArticle(topic: String): String {
        // Only the lowercased first word is checked. "Mijn tentamen" stays as it is, while
        // "tentamen" becomes "je tentamen".
        val first = topic.trim().substringBefore(' ').lowercase()
        return if (first in DETERMINERS) topic.trim() else "je ${topic.trim()}"
    }

    /** Context voor een patroon-voorstel: het primaire onderwerp en alle bewoordingen. */
    fun contextForPattern(primary: String, encodedVariations: String?): String =
        buildJsonObject {
            put("pattern_primary", primary)
            // Stored still encoded. templateForPattern decodes it with PatternPhrase.decode.
            if (!encodedVariations.isNullOrBlank()) put("pattern_variations", encodedVariations)
        }.toString()

    /**
     * Leidt `event_when` van een event-follow-up opnieuw af op moment [now]; met [FORCE_PAST]
     * wordt het altijd "past". Zonder onderwerp of bij een onleesbare context → ongewijzigd terug.
     */
    fun refreshed(candidate: TriggerCandidate, now: Long = System.currentTimeMillis()): TriggerCandidate {
        // Only event follow-ups carry a tense, so pattern candidates pass through untouched.
        if (candidate.sourceType != TriggerSourceType.JOURNAL_FOLLOWUP) return candidate
        val ctx = candidate.contextJson ?: return candidate
        // Malformed JSON or a non-object root makes this null, and the candidate comes back
        // unchanged.
        val refreshedJson = runCatching {
            val obj = Json.parseToJsonElement(ctx).jsonObject
            val topic = obj["topic"]?.jsonPrimitive?.contentOrNull
            // This return leaves refreshed itself, because runCatching is inline, so a topic-less
            // context hands back the original candidate rather than being treated as a failure.
            if (topic.isNullOrBlank()) return candidate
            // A JSON boolean true and the string "true" both have content "true", so either one
            // forces past.
            val tense = if (obj[FORCE_PAST]?.jsonPrimitive?.contentOrNull == "true") {
                "past"
            } else {
                // A null wire value means no event_when is written, and readers then fall back to
                // event_date.
                JournalEventTense.wireValue(
                    JournalEventTense.of(obj["event_date"]?.jsonPrimitive?.contentOrNull, now))
            }
            buildJsonObject {
                // Copies every key except event_when so a stale tense never survives. When the new
                // tense is null, the key is dropped altogether.
                for ((k, v) in obj) if (k != "event_when") put(k, v)
                if (tense != null) put("event_when", tense)
            }.toString()
        }.getOrNull() ?: return candidate
        // Returns the same instance when the rewritten JSON matches the stored JSON, so an
        // unchanged candidate is not copied.
        return if (refreshedJson == ctx) candidate else candidate.copy(contextJson = refreshedJson)
    }

    /**
     * Kiest een vraagtemplate op basis van soort en tense (`event_when`, anders afgeleid van
     * `event_date`) en vult het onderwerp in.
     */
    fun templateForFollowUp(contextJson: String?, seed: Int, now: Long = System.currentTimeMillis(), lang: String = HostLanguage.current): String? {
        val o = parsed(contextJson) ?: return null
        val topic = o["topic"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (topic.isEmpty()) return null
        // Mood questions never use the topic, but a topic is still required to get this far.
        if (o["follow_up_kind"]?.jsonPrimitive?.contentOrNull == "mood") {
            return pick(HostLanguage.pick(MOOD_QUESTIONS, MOOD_QUESTIONS_EN, lang), seed)
        }
        // An unrecognised event_when value is ignored in favour of deriving the tense from
        // event_date.
        val tense = o["event_when"]?.jsonPrimitive?.contentOrNull?.let { when (it) {
            "past" -> EventTense.PAST
            "today" -> EventTense.TODAY
            "future" -> EventTense.FUTURE
            else -> JournalEventTense.of(o["event_date"]?.jsonPrimitive?.contentOrNull, now)
        } } ?: JournalEventTense.of(o["event_date"]?.jsonPrimitive?.contentOrNull, now)
        val pool = when (tense) {
            // Future and unknown share the undated pool because neither the past nor the today
            // phrasing fits them.
            EventTense.FUTURE, EventTense.UNKNOWN -> HostLanguage.pick(UNDATED_QUESTIONS, UNDATED_QUESTIONS_EN, lang)
            EventTense.PAST -> HostLanguage.pick(PAST_QUESTIONS, PAST_QUESTIONS_EN, lang)
            EventTense.TODAY -> HostLanguage.pick(TODAY_QUESTIONS, TODAY_QUESTIONS_EN, lang)
        }
        // Nederlands: "je" voor een onderwerp dat niet met een lidwoord of voornaamwoord begint.
        val subject = if (HostLanguage.isDutch(lang)) withArticle(topic) else topic
        return pick(pool, seed).replace("{onderwerp}", subject)
    }

    /** Kiest een patroon-vraag uit het primaire onderwerp en de bewaarde bewoordingen. */
    fun templateForPattern(contextJson: String?, seed: Int, hour: Int = LocalTime.now().hour, lang: String = HostLanguage.current): String? {
        val o = parsed(contextJson) ?: return null
        val primary = o["pattern_primary"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (primary.isEmpty()) return null
        val variations = PatternPhrase.decode(o["pattern_variations"]?.jsonPrimitive?.contentOrNull)
        return PatternDomains.questionForDay(primary, variations, seed, hour, lang)
    }

    /** Of een follow-up een stemming-vraag is. */
    fun isMoodFollowUp(contextJson: String?): Boolean {
        val o = parsed(contextJson) ?: return false
        return o["follow_up_kind"]?.jsonPrimitive?.contentOrNull == "mood"
    }

    /**
     * Of een event-follow-up over iets in het verleden gaat. Stemming telt nooit mee;
     * `event_when` = "past" is beslissend, anders volgt het uit [JournalEventTense.of].
     */
    fun isPastEvent(contextJson: String?, now: Long = System.currentTimeMillis()): Boolean {
        val o = parsed(contextJson) ?: return false
        // Mood is checked first, so a mood follow-up is never past even when event_when says
        // "past".
        if (o["follow_up_kind"]?.jsonPrimitive?.contentOrNull == "mood") return false
        if (o["event_when"]?.jsonPrimitive?.contentOrNull == "past") return true
        return JournalEventTense.of(o["event_date"]?.jsonPrimitive?.contentOrNull, now) == EventTense.PAST
    }

    /**
     * Null, blank, malformed or non-object input all give null.
     */
    private fun parsed(contextJson: String?): JsonObject? = contextJson
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }

    /**
     * The double modulo keeps the index in range for negative seeds: seed -1 with 3 templates
     * gives (-1 % 3 + 3) % 3 = 2. The pool must not be empty, since size 0 makes % throw.
     */
    private fun pick(pool: List<String>, seed: Int): String =
        pool[((seed % pool.size) + pool.size) % pool.size]
}
