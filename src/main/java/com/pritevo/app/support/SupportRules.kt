/*
 * Holds support-ticket input limits, the category codes paired with their display strings, and
 * helpers that map a status to a label and format timestamps.
 */
package com.pritevo.app.support

import com.pritevo.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object SupportRules {
    /**
     * Subject bounds are inclusive and applied to the trimmed text in subjectValid.
     */
    const val SUBJECT_MIN = 3
    const val SUBJECT_MAX = 120
    const val DESCRIPTION_MAX = 2000
    const val REPLY_MAX = 2000

    /**
     * Each pair links the code sent to the server with its string resource; list order is the
     * order shown here.
     */
    val CATEGORIES: List<Pair<String, Int>> = listOf(
        "app" to R.string.support_cat_app,
        "notification" to R.string.support_cat_notification,
        "account" to R.string.support_cat_account,
        "billing" to R.string.support_cat_billing,
        "ai" to R.string.support_cat_ai,
        "other" to R.string.support_cat_other,
    )

    /**
     * Trimming comes first, so "  ab  " counts as 2 characters and fails, while 120 characters
     * pass.
     */
    fun subjectValid(subject: String): Boolean = subject.trim().length in SUBJECT_MIN..SUBJECT_MAX

    /**
     * Any status not listed, including an empty string, falls back to the open label instead of
     * failing.
     */
    fun statusLabel(status: String): Int = when (status) {
        "open" -> R.string.support_status_open
        "in_progress" -> R.string.support_status_in_progress
        "waiting_customer" -> R.string.support_status_waiting_customer
        "resolved" -> R.string.support_status_resolved
        "closed" -> R.string.support_status_closed
        else -> R.string.support_status_open
    }

    /** True when the ticket is waiting on the customer. */
    fun needsUser(status: String): Boolean = status == "waiting_customer"

    /** Localized short date-time for an ISO-8601 instant; returns the input unchanged if it can't be parsed. */
    fun formatWhen(iso: String, locale: Locale = Locale.getDefault()): String =
        runCatching {
            // The instant is shifted into the device's current zone before formatting, so the
            // clock time shown depends on that zone.
            val zoned = Instant.parse(iso).atZone(ZoneId.systemDefault())
            zoned.format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale),
            )
        }.getOrDefault(iso)
}
