package com.pritevo.app.family.ui

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Actieve meerdaagse rust — wat er nu op het bord staat. Puur, zodat de
 * beslissing ("staat deze rust nú actief?") zonder telefoon te testen is.
 *
 * De nieuwste start-gebeurtenis bepaalt het eindmoment; een stop-gebeurtenis
 * ná die start beëindigt de rust.
 */
object ActiveRest {
    const val TYPE_START = "rust_meerdaags"
    const val TYPE_END = "rust_meerdaags_einde"
    val AMSTERDAM: ZoneId = ZoneId.of("Europe/Amsterdam")
    /**
     * Exactly seven days and one hour still passes. Example: start Monday 12:00 allows an end up
     * to the next Monday 13:00, but not 13:01.
     */
    private val MAX_LENGTH = java.time.Duration.ofDays(7).plusHours(1) // 1 week + 1 uur

    /**
     * Het eindmoment als de rust op het bord staat, anders null. Bewust veilige
     * kant: elk signaal dat niet klopt, betekent "geen rust op het bord".
     * [events] hoeft niet op volgorde te komen.
     */
    fun activeEnd(events: List<RestEvent>, now: Instant): ZonedDateTime? {
        return try {
            // The latest start wins. On equal timestamps the later list entry wins, so list order
            // only breaks ties.
            val start = events.withIndex()
                .filter { it.value.type == TYPE_START && it.value.at != null }
                .maxWithOrNull(compareBy({ it.value.at }, { it.index }))
                ?.value ?: return null
            val startAt = start.at ?: return null // het filter sluit 't al uit, maar de compiler mag het zeker weten
            val end = parseEnd(start.subject) ?: return null
            val endInstant = end.toInstant()
            // An end equal to now already counts as over.
            if (!endInstant.isAfter(now)) return null // eindmoment al op of verstreken
            // Harde bovengrens: een rust die langer duurt dan MAX_LENGTH geldt niet als actief.
            val defensiveCap = MAX_LENGTH
            if (java.time.Duration.between(startAt, endInstant) > defensiveCap) return null
            // Een stop ná de start beëindigt de rust.
            val stoppedAfterwards = events.any {
                // Only a stop strictly after the start counts. A stop at the same instant, or
                // before it, belongs to an older rest.
                it.type == TYPE_END && it.at != null && it.at.isAfter(startAt)
            }
            if (stoppedAfterwards) null else end
        } catch (_: Throwable) {
            null // een gebeurtenis die niet te lezen valt, is geen rust op het bord
        }
    }

    /**
     * `YYYY-MM-DDTHH:MM`, gelezen in de zone Europe/Amsterdam; leeg of onleesbaar geeft null.
     */
    internal fun parseEnd(subject: String?): ZonedDateTime? = try {
        // Local date-time without offset, and seconds are optional. A null subject becomes empty
        // and fails to parse. A time skipped by a summer-time change moves forward by the gap.
        LocalDateTime.parse(subject?.trim().orEmpty())
            .atZone(AMSTERDAM)
    } catch (_: Throwable) {
        null
    }

    /** Eindigt de rust om 23:59, aan het einde van de dag? */
    fun endsAtEndOfDay(end: ZonedDateTime): Boolean =
        end.hour == 23 && end.minute == 59

    /** "vrijdag 10 juli" */
    fun dayLabel(end: ZonedDateTime, locale: Locale): String =
        end.format(DateTimeFormatter.ofPattern("EEEE d MMMM", locale))

    fun timeLabel(end: ZonedDateTime): String =
        end.format(DateTimeFormatter.ofPattern("HH:mm"))
}
