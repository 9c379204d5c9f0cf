package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readString
import java.time.LocalTime

/** The host's own bedtime from the daily_rhythm cache slot. Null when the
 *  slot is missing, unreadable or holds no valid bedtime. */
internal suspend fun hostBedtime(context: Context): LocalTime? {
    // A database error reads as no bedtime, and isNight then uses the 22:00 default.
    val json = runCatching {
        NareaDatabase.get(context).cachedProfileSectionDao().get("daily_rhythm")
    }.getOrNull()?.dataJson ?: return null
    // A missing key or a time that parseNlTime rejects also yields null.
    return readString(json, "bedtime")?.let { parseNlTime(it) }
}

/** Whether a host-declared quiet window covering [now] blocks speech.
 *  A failed lookup counts as no active windows.
 *
 *  [sourceType] scopes [QuietWindowKind.HOST_REST_MULTIDAY]: a source the
 *  policy lets through may pass such a window, while callers without a
 *  source (null) keep the block. Every other kind blocks regardless. */
internal suspend fun quietWindowActiveNow(
    context: Context,
    now: Long,
    sourceType: TriggerSourceType? = null,
): Boolean {
    // A failed lookup gives an empty list, so speech is not blocked.
    val active = runCatching {
        NareaDatabase.get(context).quietWindowDao().active(now)
    }.getOrNull().orEmpty()

    return quietWindowBlocks(active, now, sourceType)
}

/** Pure half of [quietWindowActiveNow]: whether the window covering [now]
 *  blocks this source. */
internal fun quietWindowBlocks(
    windows: List<QuietWindow>,
    now: Long,
    sourceType: TriggerSourceType?,
): Boolean {
    // Only the window quietWindowCovering returns is judged. If none covers now, nothing blocks.
    val window = quietWindowCovering(windows, now) ?: return false
    // Non-multiday kinds always block. A multiday rest blocks unless a known source is let through
    // by the policy.
    return window.kind != QuietWindowKind.HOST_REST_MULTIDAY ||
        sourceType == null ||
        !PolicyEvaluator.mayPassQuietWindow(sourceType, window, sourceReferenceId = null)
}
