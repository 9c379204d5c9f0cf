/*
 * Builds short Dutch decision lines and writes them to the conversation log with kind "decision"
 * and speaker "system", dropping identical text seen again within one minute. Callers first build
 * the text with one of the formatter functions, then pass it to record. The shared `seen` map
 * keeps the last write time per exact text and is only changed while `record` holds its lock.
 * `shouldRecord` takes the map as a parameter, so the dedup rule runs against any map. Times are
 * rendered in whatever zone the caller passes.
 */
package com.pritevo.app.debuglog

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Bouwt korte beslisregels en schrijft ze als "decision"-regel naar het
 * gesprekslog. Dezelfde tekst binnen [DEDUP_MS] wordt maar één keer geschreven.
 */
object DecisionLog {

    /** Laatste schrijftijd per tekst, voor het ontdubbelen. */
    private val seen = HashMap<String, Long>()
    /**
     * The window is inclusive. A text written at 0 is still blocked at 60_000 ms and allowed again
     * at 60_001 ms.
     */
    const val DEDUP_MS = 60_000L

    /** Ruimt verlopen regels op en meldt of [text] nu geschreven mag worden. */
    internal fun shouldRecord(seen: MutableMap<String, Long>, text: String, now: Long): Boolean {
        // Entries older than the window are purged on every call, so the map only holds texts from
        // the last minute. An entry exactly DEDUP_MS old survives.
        seen.entries.removeAll { now - it.value > DEDUP_MS }
        val prev = seen[text]
        // After the purge, any remaining entry is inside the window. That also holds if the clock
        // went backwards, because a negative difference counts as inside the window.
        if (prev != null && now - prev <= DEDUP_MS) return false
        // The timestamp moves only when a line is written, so blocked repeats do not extend the
        // window. With a repeat every 30 s, writes happen at 0 s and 90 s.
        seen[text] = now
        return true
    }

    fun record(context: Context, text: String) {
        val now = System.currentTimeMillis()
        // The check and the insert happen under one lock. Two threads sending the same text
        // therefore cannot both pass.
        val ok = synchronized(seen) { shouldRecord(seen, text, now) }
        if (!ok) return
        // Any failure of the log write is swallowed. The text is already marked as seen, so the
        // same text is not tried again for up to a minute.
        runCatching { ConversationLog.record(context, "decision", "system", text) }
    }

    // ----- ritme-wekker / herinneringen -----

    private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    /**
     * Both formatters are immutable and shared by every caller.
     */
    private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Converts epoch milliseconds into the given zone before formatting, so the same instant reads
     * differently per zone.
     */
    private fun dt(ms: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(ms).atZone(zone).format(DATE_TIME)

    private fun clock(ms: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(ms).atZone(zone).format(CLOCK)

    fun alarmNotRequested(alarmTime: String): String =
        "wekker genegeerd: host vroeg er niet om (alarm_time=$alarmTime)"

    fun alarmUnreadable(alarmTime: String): String =
        "wekker genegeerd: tijd onleesbaar (alarm_time=$alarmTime)"

    /**
     * Only the first 40 characters of the label are kept.
     */
    fun alarmScheduled(triggerAtMillis: Long, label: String, zone: ZoneId): String =
        "wekker gepland: ${dt(triggerAtMillis, zone)} (${label.take(40)})"

    fun reminderNotRequested(timeIso: String): String =
        "herinnering genegeerd: host vroeg er niet om (time=$timeIso)"

    fun reminderUnreadable(timeIso: String): String =
        "herinnering genegeerd: tijd onleesbaar (time=$timeIso)"

    // ----- stil-verzoeken -----

    fun quietOpened(until: Long, requested: String?, zone: ZoneId): String =
        "stiltevenster geopend tot ${dt(until, zone)} " +
            "(gevraagd: ${requested?.takeIf { it.isNotBlank() } ?: "geen eindtijd, 12 u"})"

    fun quietNotOpened(error: String): String = "stiltevenster NIET geopend: $error"

    /**
     * A null request is shown as "-". Unlike quietOpened, a blank request is printed as it is.
     */
    fun restOpened(until: Long, requested: String?, zone: ZoneId): String =
        "meerdaagse rust geopend tot ${dt(until, zone)} " +
            "(gevraagd: ${requested ?: "-"})"

    fun restNotOpened(requested: String?, error: String): String =
        "meerdaagse rust NIET geopend: $error (gevraagd: ${requested ?: "-"})"

    // ----- onderdrukken / herhalen -----

    fun suppressedByQuiet(sourceType: String, scheduledAt: Long, windowKind: String, windowEnd: Long, zone: ZoneId): String =
        "onderdrukt door stiltevenster: $sourceType gepland " +
            "${clock(scheduledAt, zone)}, venster $windowKind tot ${clock(windowEnd, zone)}"

    fun quietGuardBlocked(sourceType: String, outcome: String, verdictReason: String): String =
        "stilte-poort: $sourceType $outcome ($verdictReason)"

    fun repeatSkippedQuiet(sourceType: String, verdictReason: String): String =
        "herhaling overgeslagen: stiltevenster/ochtendvloer ($sourceType, $verdictReason)"

    fun appOpenSkippedQuiet(sourceType: String, verdictReason: String): String =
        "app-open overgeslagen: stiltevenster/ochtendvloer ($sourceType, $verdictReason)"

    /**
     * floorMinute counts minutes since midnight. For example, 450 becomes 450/60 = 7 and 450%60 =
     * 30, giving "07:30".
     */
    fun wakeRaisedToFloor(floorMinute: Int): String =
        "ritme-wekker niet vroeger dan ochtendvloer %02d:%02d (huisregel)".format(
            floorMinute / 60, floorMinute % 60)

    // ----- ritme-wekker in het stil-venster -----

    fun wakeQuietOpened(from: Long, until: Long, zone: ZoneId): String =
        "rust tot wekker geopend: ${clock(from, zone)} tot ${clock(until, zone)} " +
            "(medicatie en wekker gaan door)"

    fun wakeQuietClosedHostUp(): String = "rust tot wekker beeindigd: host is op"

    fun wakeConflictNoted(appointmentEpoch: Long, wakeEpoch: Long, zone: ZoneId): String =
        "wekker-melding: afspraak ${clock(appointmentEpoch, zone)} wacht tot wekker " +
            clock(wakeEpoch, zone)

    /**
     * Three or more repeats select the repeat-limit text. Anything fewer, for example 2, is
     * reported as the 20-minute limit.
     */
    fun wakeLadderStopped(repeatsDone: Int): String =
        if (repeatsDone >= 3) "wek-ladder gestopt na 3 herhalingen"
        else "wek-ladder gestopt: 20 minuten voorbij"

    // ----- uitstellen / vervallen -----

    fun deferredHostTurn(sourceType: String, channel: String): String =
        "uitgesteld: $sourceType via $channel, host sprak zojuist of is in gesprek (TurnGate)"

    /**
     * inCall selects the phone-call wording; otherwise the phone is reported as in use.
     */
    fun deferredBusy(sourceType: String, inCall: Boolean): String =
        "uitgesteld: $sourceType" +
            (if (inCall) ", in gesprek (bellen)" else ", telefoon in gebruik")

    fun repeatDeferredBusy(sourceType: String, inCall: Boolean): String =
        "herhaling uitgesteld: $sourceType, " +
            (if (inCall) "in gesprek" else "telefoon in gebruik")

    fun popupButtonTapped(sourceType: String, optionId: String): String =
        "popupknop getikt: $sourceType, $optionId"

    fun companionSkippedSameTopic(sourceType: String): String =
        "metgezel overgeslagen: zelfde onderwerp al beantwoord ($sourceType)"

    fun expiredSameTopic(sourceType: String): String =
        "vervallen: $sourceType, zelfde onderwerp al beantwoord"

    fun expiredBusy(sourceType: String): String =
        "vervallen: $sourceType, telefoon bleef in gebruik"

    fun expiredDeferred(sourceType: String): String =
        "vervallen: $sourceType, uitgesteld tot na zijn geldigheid"

    fun expiredStale(sourceType: String): String =
        "vervallen: $sourceType, uitgesteld en meer dan een dag oud"

    fun repeatDeferredHostTurn(sourceType: String): String =
        "herhaling uitgesteld: $sourceType, host sprak zojuist of is in gesprek (TurnGate)"

    // ----- popup -----

    fun popupWaitsChatListens(): String = "popup wacht: chat luistert"

    fun popupHeardNothing(
        outcome: String,
        reason: String,
        speechHeard: Boolean,
        maxRms: Double,
        stats: String? = null,
    ): String {
        // Locale.US keeps a dot as the decimal separator on any device locale. For example,
        // 3.14159 becomes "3.1".
        val rms = String.format(Locale.US, "%.1f", maxRms)
        // Stats are appended after ", " only when non-null. An empty string still adds the
        // separator.
        val extra = stats?.let { ", $it" } ?: ""
        return "popup luisterbeurt: $outcome, reden=$reason, speechHeard=$speechHeard, maxRms=$rms$extra"
    }

    fun popupRecording(stats: String): String = "popup opname: $stats"

    // ----- crisis -----

    fun crisisStarted(): String = "crisis-modus gestart"

    fun crisisEnded(how: String): String = "crisis-modus afgesloten: $how"

    /**
     * The number is inserted into the log line exactly as given.
     */
    fun emergencyDialReady(number: String): String = "noodnummer klaargezet: $number"

    fun rhythmWakeRetiredHostUp(): String = "ritme-wekker vervallen: host is vandaag al op"

    /**
     * Same TurnGate reason as deferredHostTurn, but without the channel.
     */
    fun deferredInChat(sourceType: String): String =
        "uitgesteld: $sourceType, host in gesprek (TurnGate)"
}
