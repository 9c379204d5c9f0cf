package com.pritevo.app.reminder

import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerSourceType

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import kotlin.math.max

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Leidt een rustvenster "tot je wekker" af uit de eerstvolgende wekker.
 *
 * Puur en side-effect-vrij, zodat de vensterberekening los te testen is.
 *
 * Venster-conventie: nacht = 22:00 → wekker. Start = max(nu, laatste 22:00
 * vóór de wekker) — ná 22:00 begint stilte meteen. Eind = de wekker. Wekkers
 * meer dan 12 uur weg krijgen geen venster.
 */
object WakeQuiet {

    /** Marker in de window-id van een wekker-venster. */
    const val WAKE_WINDOW_ID_MARK = "wake_"

    /** Half-open [startAt, endAt). */
    data class Plan(val startAt: Long, val endAt: Long)

    // Begin van de nacht in minuten na middernacht (22:00).
    const val NIGHT_START_MINUTE = 22 * 60
    // Wekkers verder weg dan dit krijgen geen venster.
    const val MAX_QUIET_MS = 12 * 60 * 60_000L
    const val REASON = "tot wekker"

    fun planWindow(now: Long, wakeAt: Long, zone: ZoneId = ZoneId.systemDefault()): Plan? {
        // No window when the alarm is already due or more than 12 hours away.
        if (wakeAt <= now || wakeAt - now > MAX_QUIET_MS) return null
        val wakeDay = Instant.ofEpochMilli(wakeAt).atZone(zone).toLocalDate()
        // An alarm at 07:00 lies before that day's 22:00, so the previous evening's 22:00 is used;
        // an alarm at 23:30 keeps the same day's.
        val nightStart = nightStart(wakeDay, zone).let { planned ->
            // Ochtend-wekkers vóór 22:00 horen bij de vorige nacht.
            if (planned >= wakeAt) nightStart(wakeDay.minusDays(1), zone) else planned
        }
        // Before 22:00 quiet starts at 22:00; after it, quiet starts now.
        val startAt = max(now, nightStart)
        return if (startAt < wakeAt) Plan(startAt, wakeAt) else null
    }

    private fun nightStart(day: LocalDate, zone: ZoneId): Long =
        day.atTime(LocalTime.of(NIGHT_START_MINUTE / 60, 0))
            .atZone(zone).toInstant().toEpochMilli()

    fun windowIdFor(wakeAt: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "quiet_host_wake_" + Instant.ofEpochMilli(wakeAt).atZone(zone).toLocalDate()

    /**
     * Must match the prefix built in windowIdFor.
     */
    fun isWakeWindow(windowId: String): Boolean = windowId.startsWith("quiet_host_wake_")

    /**
     * Waarschuwt als een afspraak tijdens het komende wekker-stille venster
     * valt, met het tijdstip en de reminder-tekst van de eerste zo'n afspraak.
     */
    fun conflictNote(
        plan: Plan,
        appointments: List<TriggerCandidate>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        // Alleen afspraken binnen het venster die tot na de wekker geldig blijven.
        val hit = appointments
            .filter {
                // Without validUntil an appointment counts as valid for 2 hours: one at 06:00
                // before a 07:00 alarm is kept, one at 04:00 is not.
                it.sourceType == TriggerSourceType.APPOINTMENT &&
                    it.scheduledAt in plan.startAt until plan.endAt &&
                    plan.endAt <= (it.validUntil ?: (it.scheduledAt + 2 * 60 * 60_000L))
            }
            .sortedBy { it.scheduledAt }
            .firstNotNullOfOrNull { c -> facts(c)?.let { c to it } }
            ?: return null
        val (title, at) = hit.second
        val time = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
        val hhmm = "%02d:%02d".format(time.hour, time.minute)
        return "Let op: je hebt om $hhmm $title staan. Die herinnering komt pas bij je " +
            "wekker, zeg het als je toch eerder gewekt wilt worden."
    }

    /** (reminder-tekst, startEpochMillis) uit een afspraak-kandidaat, of null. */
    private fun facts(c: TriggerCandidate): Pair<String, Long>? = runCatching {
        // The inner returns leave facts with null; runCatching also turns malformed JSON into
        // null, and the next appointment is tried.
        val o = Json.parseToJsonElement(c.contextJson ?: return null).jsonObject
        val wireTitle = o["title"]?.jsonPrimitive?.content ?: return null
        val whenAt = o["whenEpochMillis"]?.jsonPrimitive?.long ?: return null
        if (AppointmentTriggerSource.birthdayNameFrom(wireTitle) != null) return null
        if (AppointmentTriggerSource.isBusyPlaceholder(wireTitle)) return null
        val text = AppointmentTriggerSource.reminderTextFrom(wireTitle) ?: wireTitle
        // Collapse whitespace and strip trailing punctuation so the text reads inside the
        // sentence.
        val clean = text.replace(Regex("\\s+"), " ").trim().trimEnd(',', '.', ';', ':', '!').trim()
        if (clean.isEmpty()) null else clean to whenAt
    }.getOrNull()
}
