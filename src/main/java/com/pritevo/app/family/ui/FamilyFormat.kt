package com.pritevo.app.family.ui

import android.content.Context
import com.pritevo.app.R
import com.pritevo.app.medication.MedicationSchedule
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Clock time of [epochMs] on this device, "HH:mm". */
fun formatTime(epochMs: Long): String =
    DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/**
 * How long ago [epochMs] was: just now, minutes, hours (same day), yesterday, or days. A time in
 * the future reads as just now.
 */
fun formatRelativeTime(context: Context, epochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    val zone = ZoneId.systemDefault()
    val minutes = (nowMs - epochMs) / 60_000L
    val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate(),
    )
    return when {
        minutes < 1 -> context.getString(R.string.family_relativetime_now)
        minutes < 60 -> context.getString(R.string.family_relativetime_minutes, minutes.toInt())
        days < 1 -> context.getString(R.string.family_relativetime_hours, (minutes / 60).toInt())
        days == 1L -> context.getString(R.string.family_relativetime_yesterday)
        else -> context.getString(R.string.family_relativetime_days, days.toInt())
    }
}

/** Weekday and date of [epochMs], capitalised ("Monday 3 March"). */
fun formatDayDate(epochMs: Long, locale: Locale = Locale.getDefault()): String =
    DateTimeFormatter.ofPattern("EEEE d MMMM", locale)
        .format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))
        .replaceFirstChar { it.titlecase(locale) }

/** A history day "yyyy-MM-dd" as "Mon 3 Mar"; text that is no date is shown as it is. */
fun formatHistoryDate(date: String, locale: Locale = Locale.getDefault()): String =
    runCatching { DateTimeFormatter.ofPattern("EEE d MMM", locale).format(LocalDate.parse(date)) }
        .getOrDefault(date)
        .replaceFirstChar { it.titlecase(locale) }

/** The scam advice that fits the channel a suspicious message came in on. */
fun scamAdviceRes(channel: String?): Int = when (channel?.lowercase(Locale.ROOT)) {
    "call" -> R.string.family_status_scamalert_advice_call
    "email" -> R.string.family_status_scamalert_advice_email
    "sms", "whatsapp", "telegram" -> R.string.family_status_scamalert_advice_link
    "facebook", "instagram", "tiktok", "x", "snapchat" -> R.string.family_status_scamalert_advice_social
    else -> R.string.family_status_scamalert_advice_generic
}

/** A medication's moments ("MORNING,13:30") as text: preset names translated, times as they are. */
fun timeOfDaySlotsLabel(context: Context, timeOfDay: String): String =
    MedicationSchedule.withoutReplacedPresets(timeOfDay.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        .sortedBy { MedicationSchedule.parseSlot(it) }
        .joinToString(", ") { slot ->
            when (slot.uppercase(Locale.ROOT)) {
                "MORNING" -> context.getString(R.string.family_timeofday_morning)
                "NOON" -> context.getString(R.string.family_timeofday_noon)
                "EVENING" -> context.getString(R.string.family_timeofday_evening)
                else -> slot
            }
        }

/** "daily", "weekdays", or the named days ("monday,thursday") in the device's language. */
fun frequencyLabel(context: Context, frequency: String): String = when (frequency) {
    "daily" -> context.getString(R.string.family_frequency_daily)
    "weekdays" -> context.getString(R.string.family_frequency_weekdays)
    else -> frequency.split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ") { day ->
        runCatching { DayOfWeek.valueOf(day.uppercase(Locale.ROOT)).getDisplayName(TextStyle.SHORT, Locale.getDefault()) }
            .getOrDefault(day)
    }
}

/** The rights a caregiver row shows, in this order. */
internal val CAREGIVER_RIGHTS = listOf("SAFETY_ALERTS", "WELLBEING_SUMMARY", "MEDICATION_ADHERENCE")

/**
 * Which of [CAREGIVER_RIGHTS] a caregiver holds, for display; null while its grants are unknown.
 * The safety alerts right reaches the caregiver only with its SOS switch on, so it shows as held
 * only when both are.
 */
fun caregiverRightsShown(rights: Map<String, Boolean>?, sosEnabled: Boolean?): Map<String, Boolean>? {
    if (rights == null) return null
    return CAREGIVER_RIGHTS.associateWith { domain ->
        val granted = rights[domain] == true
        if (domain == "SAFETY_ALERTS") granted && sosEnabled != false else granted
    }
}
