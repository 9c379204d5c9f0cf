package com.pritevo.app.proactive

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by id, so upserting with a fixed id replaces the earlier window instead of adding
 * one. A window covers [startAt, endAt): endAt itself is already outside it.
 */
@Entity(tableName = "quiet_window")
data class QuietWindow(
    @PrimaryKey val id: String,
    val startAt: Long,
    val endAt: Long,
    val reason: String,
    val sourceCommitmentId: String? = null,
    val createdAt: Long,
    val kind: QuietWindowKind = QuietWindowKind.MEDICAL,
)

/** Default duration for an open-ended quiet window (host asks "be quiet"). */
const val DEFAULT_OPEN_ENDED_QUIET_MILLIS: Long = 12 * 60 * 60_000L

/**
 * Upper bound for a user-created quiet window (fresh "be quiet" and the
 * medical quiet ending at a commitment).
 *
 * This expresses STATE, not an instruction: while `now < endAt`, Narea stays
 * silent; the window ending *is* what ends the silence. Not a cron job, not a
 * reminder. A bound only exists so a mistake cannot silence forever.
 */
const val MAX_QUIET_WINDOW_MILLIS: Long = 24 * 60 * 60_000L

/** Longest span a single rest window may cover: 7 days. */
const val MAX_REST_WINDOW_MILLIS: Long = 7L * 24 * 60 * 60_000L

/** Extra room on top of [MAX_REST_WINDOW_MILLIS] for an absolutized rest window end. */
const val REST_WINDOW_MARGIN_MILLIS: Long = 60 * 60_000L

/** id of the host-requested "be quiet" window; a new request replaces the old one. */
const val HOST_QUIET_WINDOW_ID = "quiet_host_request"

/** Prefix shared by host-requested quiet window ids. */
const val HOST_QUIET_WINDOW_ID_PREFIX = "quiet_host_"

/** id of the multi-day rest window the host set. */
const val HOST_REST_WINDOW_ID = "quiet_rest_multiday"

/**
 * Rebuilding the window for the same commitment yields the same id, so it replaces the old row.
 * For example, "c42" becomes "appt_c42".
 */
fun quietWindowIdFor(commitmentId: String): String = "appt_$commitmentId"

/** True when [endsAt] lies in the future and at most [MAX_QUIET_WINDOW_MILLIS] away. */
fun isPlausibleQuietWindow(endsAt: Long, now: Long): Boolean {
    // A delta of 0 (ending right now) is rejected. The upper bound is 86,400,000 ms, and it is
    // inclusive.
    val delta = endsAt - now
    return delta in 1..MAX_QUIET_WINDOW_MILLIS
}

/**
 * Plausibility bound for a rest window. Here [endsAt] is the absolutized end, so
 * [REST_WINDOW_MARGIN_MILLIS] is added on top so a maximal honest request is not
 * rejected by the very validator meant to reject nonsense.
 */
fun isPlausibleRestWindow(endsAt: Long, now: Long): Boolean {
    val delta = endsAt - now
    // The upper bound is 604,800,000 + 3,600,000 = 608,400,000 ms, which is 7 days plus one hour,
    // inclusive.
    return delta in 1..(MAX_REST_WINDOW_MILLIS + REST_WINDOW_MARGIN_MILLIS)
}

/**
 * Is [atMillis] inside any quiet window? While this holds, Narea does not
 * speak at all — not as a question, not as a thank-you, not as a marker.
 */
fun isWithinQuietWindow(
    windows: List<QuietWindow>,
    atMillis: Long,
): Boolean = quietWindowCovering(windows, atMillis) != null

/**
 * The window keeping Narea silent at [atMillis] — the one to tell the host about
 * (self-awareness: "het is nu stil voor je afspraak"). When windows overlap, the
 * priority is: [QuietWindowKind.MEDICAL] over the other kinds over
 * [QuietWindowKind.HOST_REST_MULTIDAY]; on a tie the first in the list wins.
 */
fun quietWindowCovering(
    windows: List<QuietWindow>,
    atMillis: Long,
): QuietWindow? = windows
    .filter { atMillis in it.startAt until it.endAt }
    .minByOrNull {
        // The lowest rank wins. minByOrNull keeps the first of equal ranks, so ties follow list
        // order, and no covering window gives null.
        when (it.kind) {
            QuietWindowKind.MEDICAL -> 0
            QuietWindowKind.HOST_REST_MULTIDAY -> 2
            else -> 1
        }
    }
