package com.pritevo.app.proactive

import com.pritevo.app.agenda.AgendaFormat
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.locale.HostLanguage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Appointment and birthday reminders.
 *
 * Detects birthday entries from the calendar title and pulls the person's name
 * out of it, renders the spoken/visual text for an agenda item, and builds or
 * refreshes the [TriggerCandidate]s that carry it. Each candidate gets a context
 * block with the fact (title, when, lead) so its text can be re-rendered later
 * against fresh device time.
 */
object AppointmentTriggerSource {

    // ── Birthday detection ──────────────────────────────────────────

    private const val AGE = ""

    /** How long after its start an appointment may still be replayed. */
    const val STARTED_GRACE_MS = 300000L

    private const val WORD = "(?:verjaardag|birthday|geburtstag|cumplea\u00f1os)"

    private val TRAILING_AGE = Regex(AGE)

    /**
     * Title shapes that mean "this is someone's birthday", with a capture group for
     * the name. Order matters: the first shape that matches decides.
     */
    private val BIRTHDAY_FLAGS = setOf(RegexOption.IGNORE_CASE)
    private val BIRTHDAY_PATTERNS = listOf(
        Regex("", BIRTHDAY_FLAGS),
        // "Jan jarig" / "Jan jarig 42"
        Regex("""^(.+?)\s+jarig(?:\s+\d{1,3})?$""", BIRTHDAY_FLAGS),
        // "verjaardag van Jan de Vries"
        Regex("""^verjaardag\s+van\s+(.+)$""", BIRTHDAY_FLAGS),
        // "verjaardag Jan"
        Regex("""^verjaardag\s+(.+)$""", BIRTHDAY_FLAGS),
        // "Geburtstag von Jan"
        Regex("""^geburtstag\s+von\s+(.+)$""", BIRTHDAY_FLAGS),
        // "Cumplea\u00f1os de Jan"
        Regex("^cumplea\u00f1os\\s+de\\s+(.+)$", BIRTHDAY_FLAGS),
        // "Jan's birthday [42]"
        Regex("""^(.+?)'s?\s+$WORD(?:\s+\d{1,3})?$""", BIRTHDAY_FLAGS),
        // "Jan verjaardag [42]"
        Regex("""^(.+?)\s+$WORD(?:\s+\d{1,3})?$""", BIRTHDAY_FLAGS),
    )

    /**
     * The person a birthday entry is about, or null when [title] is not a birthday.
     * The first matching shape decides; if no name is left after trimming, the
     * title does not count as a birthday.
     */
    fun birthdayNameFrom(title: String): String? {
        val t = title.trim()
        for (pattern in BIRTHDAY_PATTERNS) {
            val m = pattern.find(t) ?: continue
            val name = m.groupValues[1].trim()
                .replace(TRAILING_AGE, "")
                .trim()
            return if (name.isNotEmpty()) name else null
        }
        return null
    }

    // ── Truth gate ──────────────────────────────────────────────────

    /**
     * Calendar placeholder titles that carry no information about the event.
     * Matching is whole-title and case-insensitive: "Bezet: tandarts" says something.
     */
    private val BUSY_TITLES = setOf(
        "niet beschikbaar", "bezet", "busy",
        "unavailable", "not available",
    )

    internal fun isBusyPlaceholder(title: String): Boolean =
        title.trim().trimEnd(*charArrayOf())
            .trim().lowercase(Locale.ROOT) in BUSY_TITLES

    // ── Rendering ───────────────────────────────────────────────────

    /**
     * The text to replay for [candidate]. The fact is taken from [title] and
     * [whenEpochMillis], or read back from the candidate's context block when either
     * is missing. Returns null for a regular appointment that started more than
     * [STARTED_GRACE_MS] ago; birthdays and manual reminders are exempt.
     */
    fun replayMessage(
        candidate: TriggerCandidate,
        title: String?,
        whenEpochMillis: Long?,
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): String? {
        var factTitle = title
        var factAt = whenEpochMillis
        if (factTitle == null || factAt == null) {
            val ctx = candidate.contextJson ?: return candidate.spokenMessage
            runCatching {
                val obj = Json.parseToJsonElement(ctx).jsonObject
                factTitle = obj["title"]?.jsonPrimitive?.content
                factAt = obj["whenEpochMillis"]?.jsonPrimitive?.long
            }
        }
        val t = factTitle ?: return candidate.spokenMessage
        val at = factAt ?: return candidate.spokenMessage
        val exempt = birthdayNameFrom(t) != null || reminderTextFrom(t) != null
        if (!exempt && now - at > STARTED_GRACE_MS) return null
        val lead = Math.round((at - now) / 60000.0).toInt().coerceAtLeast(0)
        return messageFor(t, at, lead, now, lang)
    }

    /**
     * The single rendering of an appointment/birthday utterance, used for both
     * the spoken and the visual text.
     */
    fun messageFor(
        title: String,
        whenEpochMillis: Long,
        leadMinutes: Int,
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): String {
        val nl = HostLanguage.isDutch(lang)

        // Birthday: reported by day, with an offer to call the person.
        val name = birthdayNameFrom(title)
        if (name != null) {
            if (!nl) {
                val day = englishDayWord(whenEpochMillis, now)
                val whenEn = if (day == "today" || day == "tomorrow") day else "$day"
                return "" +
                    "$name's birthday $whenEn. Maybe you could call $name to wish them a happy birthday?"
            }
            val day = AgendaFormat.dayWord(whenEpochMillis, now = now, lang = lang)
            return "$name$day jarig. Misschien kun je $name bellen om te feliciteren?"
        }

        // Manual reminder: an explicit "Herinnering:" / "Alarm:" title is spoken
        // as just its text.
        val reminder = reminderTextFrom(title)
        if (reminder != null) return reminder

        val whenText = if (nl) AgendaFormat.whenText(
            whenEpochMillis,
            now = now,
            lang = lang,
        ) else englishWhenText(whenEpochMillis, now)
        val spokenTitle = title
            .replace(Regex(""), " ")
            .trim().trimEnd(*charArrayOf()).trim()

        val base = if (nl) {
            val earlyNl = when {
                leadMinutes == 1 -> "Over 1 minuut"
                else -> "Over $leadMinutes minuten"
            }
            when {
                isBusyPlaceholder(title) && leadMinutes > 0 -> "$earlyNl${whenText}."
                isBusyPlaceholder(title) -> "Je hebt een afspraak, $whenText."
                leadMinutes > 0 -> "$earlyNl${spokenTitle}, $whenText."
                else -> "Je afspraak $spokenTitle$whenText."
            }
        } else {
            val earlyEn = when {
                leadMinutes == 1 -> "In 1 minute"
                else -> "$leadMinutes minutes"
            }
            when {
                isBusyPlaceholder(title) && leadMinutes > 0 -> "$earlyEn you have an appointment, $whenText."
                isBusyPlaceholder(title) -> "You have an appointment, $whenText."
                leadMinutes > 0 -> "$earlyEn you have an appointment: $spokenTitle, $whenText."
                else -> "Your appointment $spokenTitle$whenText."
            }
        }
        return base + " " +
            HostLanguage.pick(
                "Moet ik nog iets voor je regelen?",
                "Is there anything I should arrange for you?",
                lang,
            )
    }

    // Day names for English texts: "Thursday 21 Jun".
    private val EN_DAY = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)

    private fun englishDayWord(epochMillis: Long, now: Long): String {
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when (day) {
            today -> "today"
            today.plusDays(1) -> "tomorrow"
            else -> day.atStartOfDay(zone).format(EN_DAY)
        }
    }

    private fun englishWhenText(epochMillis: Long, now: Long): String {
        val at = Instant.ofEpochMilli(epochMillis)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("", Locale.ENGLISH))
        // Day word first, then the time.
        return "${englishDayWord(epochMillis, now)}$at"
    }

    /**
     * The text after a manual-reminder marker ("Herinnering:" or "Alarm:") when
     * [title] starts with one, ending in a sentence mark; null otherwise or when
     * nothing follows the marker.
     */
    internal fun reminderTextFrom(title: String): String? {
        val marker = listOf("Herinnering:", "Alarm:").firstOrNull {
            title.trim().startsWith(it, ignoreCase = true)
        } ?: return null
        val text = title.trim().drop(marker.length).trim()
        if (text.isEmpty()) return null
        return if (text.last() in ".!?") text else "$text."
    }

    private fun contextJsonFor(title: String, whenEpochMillis: Long, leadMinutes: Int): String =
        buildJsonObject {
            put("title", JsonPrimitive(title))
            put("whenEpochMillis", JsonPrimitive(whenEpochMillis))
            put("leadMinutes", JsonPrimitive(leadMinutes))
        }.toString()

    /**
     * Re-render a candidate's text against fresh device time, reading the
     * (title, when, lead) fact back out of its context block. Returns the
     * candidate untouched for non-appointment sources, for candidates without a
     * usable context block, and when the text did not change.
     */
    fun refreshed(
        candidate: TriggerCandidate,
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        if (candidate.sourceType != TriggerSourceType.APPOINTMENT) return candidate
        val block = candidate.contextJson ?: return candidate
        val fresh = runCatching {
            val obj = Json.parseToJsonElement(block).jsonObject
            val title = obj["title"]?.jsonPrimitive?.content ?: return candidate
            val whenMillis = obj["whenEpochMillis"]?.jsonPrimitive?.long ?: return candidate
            val lead = obj["leadMinutes"]?.jsonPrimitive?.int ?: return candidate
            // Once the event has started there is no lead time left to mention.
            messageFor(title, whenMillis, if (whenMillis <= now) 0 else lead, now, lang)
        }.getOrNull() ?: return candidate
        if (fresh == candidate.spokenMessage && fresh == candidate.visualMessage) return candidate
        return candidate.copy(spokenMessage = fresh, visualMessage = fresh)
    }

    /**
     * Re-render a candidate's text and context block from [item] and
     * [leadMinutes]. Returns the candidate untouched for non-appointment sources
     * and when nothing changed.
     */
    fun withFreshText(
        candidate: TriggerCandidate,
        item: AgendaItem,
        leadMinutes: Int,
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        if (candidate.sourceType != TriggerSourceType.APPOINTMENT) return candidate
        val text = messageFor(item.title, item.whenEpochMillis, leadMinutes, now, lang)
        val block = contextJsonFor(item.title, item.whenEpochMillis, leadMinutes)
        if (candidate.spokenMessage == text && candidate.visualMessage == text &&
            candidate.contextJson == block
        ) return candidate
        return candidate.copy(spokenMessage = text, visualMessage = text, contextJson = block)
    }

    /** A new pending appointment candidate for [item]. */
    fun candidateFor(
        item: AgendaItem,
        leadMinutes: Int,
        scheduledAt: Long,
        lang: String = HostLanguage.current,
    ): TriggerCandidate {
        val text = messageFor(item.title, item.whenEpochMillis, leadMinutes, lang = lang)
        return TriggerCandidate(
            id = UUID.randomUUID().toString(),
            category = ConsentScope.APPOINTMENTS,
            sourceType = TriggerSourceType.APPOINTMENT,
            sourceReferenceId = item.id,
            title = HostLanguage.pick("Herinnering", "Reminder", lang),
            spokenMessage = text,
            visualMessage = text,
            scheduledAt = scheduledAt,
            priority = Priority.P3,
            requiresExactTiming = true,
            status = TriggerStatus.PENDING,
            createdAt = System.currentTimeMillis(),
            // The structured fact rides along so the text can be re-rendered later.
            contextJson = contextJsonFor(item.title, item.whenEpochMillis, leadMinutes),
        )
    }
}
