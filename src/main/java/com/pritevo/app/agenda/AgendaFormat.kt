/*
 * Turns an epoch-millisecond instant into a relative day label, and into a day-plus-time phrase.
 * The text is Dutch when HostLanguage.isDutch accepts the language and English otherwise. whenText
 * builds on dayWord and passes the same zone, now and lang, so both parts of the phrase agree.
 */
package com.pritevo.app.agenda

import com.pritevo.app.locale.HostLanguage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A shared, human way to talk about when something happens (Dutch or English). */
object AgendaFormat {

    private val NL = Locale("nl")
    /**
     * HH gives a 24-hour clock, so 6 pm prints as 18:00.
     */
    private val TIME = DateTimeFormatter.ofPattern("HH:mm", NL)
    private val DAY = DateTimeFormatter.ofPattern("EEEE d MMM", NL)
    private val TIME_EN = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
    private val DAY_EN = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.ENGLISH)

    /** "vandaag" / "morgen" / "zaterdag 6 jun" / "today" / "tomorrow"… depending on the device
     *  language. */
    fun dayWord(
        epochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): String {
        // Both instants become calendar dates in the same zone. With now at 23:30 and the item at
        // 00:10 the next day, this yields "morgen" although only 40 minutes apart.
        val day = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        if (!HostLanguage.isDutch(lang)) {
            // Only today and the next day get words; yesterday and every other date use the full
            // weekday format.
            return when (day) {
                today -> "today"
                today.plusDays(1) -> "tomorrow"
                else -> day.atStartOfDay(zone).format(DAY_EN)
            }
        }
        return when (day) {
            today -> "vandaag"
            today.plusDays(1) -> "morgen"
            else -> day.atStartOfDay(zone).format(DAY)
        }
    }

    /** "vandaag 18:00", "morgen 09:15" (or "today at 18:00", "tomorrow at 09:15" in English). */
    fun whenText(
        epochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
        lang: String = HostLanguage.current,
    ): String {
        // This uses the same zone as dayWord, so the time shown matches the day label.
        val zdt = Instant.ofEpochMilli(epochMillis).atZone(zone)
        return if (HostLanguage.isDutch(lang)) {
            "${dayWord(epochMillis, zone, now, lang)} ${zdt.format(TIME)}"
        } else {
            "${dayWord(epochMillis, zone, now, lang)} at ${zdt.format(TIME_EN)}"
        }
    }
}
