package com.pritevo.app.proactive

import com.pritevo.app.host.ConsentState
import com.pritevo.app.host.HostConsentEntry
import com.pritevo.app.host.TimeWindow
import com.pritevo.app.reminder.WakeQuiet
import com.pritevo.app.wellness.HostSetWake
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The host-policy gate a candidate passes before it is allowed to fire.
 *
 * Nothing reaches the phone unless quiet hours, away state, time of day,
 * consent and frequency clear it. Pure and deterministic: it takes the
 * policy and the host's local clock as inputs.
 */
object PolicyEvaluator {

    /**
     * Allowed-window times must be two-digit "HH:mm" strings. LocalTime.parse throws
     * DateTimeParseException on forms like "7:30", and that exception escapes evaluate.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

    // The longest a host-requested quiet window may hold back a candidate that
    // has no validUntil of its own.
    const val APPOINTMENT_MAX_DEFER_MS = 2L * 60L * 60L * 1000L

    // Source types that a HOST_REQUESTED quiet window holds back until it
    // lifts, instead of suppressing them. Everything not listed stands down
    // in any window.
    private val DEFERRABLE_IN_HOST_WINDOW = setOf(
        TriggerSourceType.APPOINTMENT,
        TriggerSourceType.MORNING_WELLNESS_CHECKIN,
    )

    /**
     * Whether a candidate of [sourceType] may pass through the quiet [window].
     */
    internal fun mayPassQuietWindow(
        sourceType: TriggerSourceType,
        window: QuietWindow,
        sourceReferenceId: String? = null,
    ): Boolean = when (sourceType) {
        // A medication reminder is never held by a quiet window.
        TriggerSourceType.MEDICATION -> true
        // An alarm the host set may fire inside a host-owned quiet window.
        TriggerSourceType.GENERIC_ALARM ->
            window.kind == QuietWindowKind.HOST_REQUESTED ||
                window.kind == QuietWindowKind.HOST_REST_MULTIDAY
        // A scam-call follow-up always passes.
        TriggerSourceType.SCAM_CALL_FOLLOWUP -> true
        // The morning check passes only a multi-day rest window.
        TriggerSourceType.MORNING_WELLNESS_CHECKIN ->
            window.kind == QuietWindowKind.HOST_REST_MULTIDAY
        // The morning wake passes only a host-owned window, and only when the
        // host set that wake time themselves.
        TriggerSourceType.MORNING_WAKE -> hostOwnedWindow(window) &&
            HostSetWake.isHostSetRef(sourceReferenceId)
        // An appointment passes a multi-day rest window, and a host-requested
        // window unless that window is a wake window and the wake was not set
        // by the host.
        TriggerSourceType.APPOINTMENT ->
            window.kind == QuietWindowKind.HOST_REST_MULTIDAY ||
                (window.kind == QuietWindowKind.HOST_REQUESTED &&
                    !(WakeQuiet.isWakeWindow(window.id) &&
                        !HostSetWake.isHostSetRef(sourceReferenceId)))
        // Only a crisis follow-up among journal follow-ups passes quiet hours.
        TriggerSourceType.JOURNAL_FOLLOWUP ->
            CrisisMode.isFollowUpRef(sourceReferenceId)
        else -> hostOwnedWindow(window) &&
            HostSetWake.isHostSetRef(sourceReferenceId)
    }

    /** Both host mute mechanisms - the host-requested window and the multi-day
     *  rest - are windows the host owns. */
    private fun hostOwnedWindow(window: QuietWindow) =
        window.kind == QuietWindowKind.HOST_REQUESTED ||
            window.kind == QuietWindowKind.HOST_REST_MULTIDAY

    /**
     * The status for a candidate blocked by a quiet window: deferrable source
     * types inside a host-requested window are deferred when the window ends
     * before the candidate's latest moment, everything else is suppressed.
     */
    internal fun windowQuietStatus(
        candidate: TriggerCandidate,
        verdict: QuietGuard.Verdict,
    ): TriggerStatus {
        val until = verdict.until
        // A window with no known end suppresses even a deferrable source, because there is nothing
        // to defer to.
        return if (candidate.sourceType in DEFERRABLE_IN_HOST_WINDOW &&
            verdict.windowKind == QuietWindowKind.HOST_REQUESTED && until != null
        ) {
            // With no validUntil, the deadline is scheduledAt plus 2 hours (7,200,000 ms). A 09:00
            // candidate can wait for a window lifting at 10:30, but not for one lifting at 11:15.
            val latest = candidate.validUntil ?: (candidate.scheduledAt + APPOINTMENT_MAX_DEFER_MS)
            // The comparison is inclusive, so a window ending exactly at the deadline still
            // defers.
            if (until <= latest) TriggerStatus.DEFERRED else TriggerStatus.SUPPRESSED
        } else {
            TriggerStatus.SUPPRESSED
        }
    }

    /**
     * @param quietWindows quiet windows to check against - empty means nothing
     *   blocks.
     * @param offHomeNetwork whether the phone is on a network outside the
     *   host's home network.
     * @param nowMillis the moment the evaluation is for (default: the
     *   candidate's scheduledAt).
     * @param morningFloorMinute the quiet floor minute, or null when there is
     *   none.
     */
    fun evaluate(
        candidate: TriggerCandidate,
        consent: HostConsentEntry?,
        deliveredTodayCount: Int,
        wasRejectedToday: Boolean,
        now: LocalTime,
        quietWindows: List<QuietWindow> = emptyList(),
        awayFromHome: Boolean = false,
        offHomeNetwork: Boolean = false,
        nowMillis: Long? = null,
        morningFloorMinute: Int? = null,
        zone: ZoneId = ZoneId.systemDefault(),
    ): TriggerStatus {
        // Quiet windows are checked at evalMs, which defaults to the candidate's own slot, not the
        // wall clock.
        val evalMs = nowMillis ?: candidate.scheduledAt
        val verdict = QuietGuard.decide(
            candidate.sourceType, quietWindows, morningFloorMinute, evalMs,
            candidate.scheduledAt, zone, candidate.sourceReferenceId,
        )
        if (verdict.quiet) {
            // A floor pushed past validUntil goes straight to EXPIRED.
            if (!verdict.byFloor) return windowQuietStatus(candidate, verdict)
            val until = verdict.until
            val latest = candidate.validUntil
            // Unlike the window path, a floor with no validUntil defers without the 2-hour cap. An
            // unknown floor end expires.
            return if (until != null && (latest == null || until <= latest)) TriggerStatus.DEFERRED
            else TriggerStatus.EXPIRED
        }
        // Suppression is checked before holding, so a source that matches both is dropped, not
        // held.
        if (AwaySuppression.shouldSuppress(candidate.sourceType, awayFromHome)) {
            return TriggerStatus.SUPPRESSED
        }
        if (AwaySuppression.shouldHold(candidate.sourceType, awayFromHome, offHomeNetwork)) {
            return TriggerStatus.DEFERRED
        }
        // A crisis follow-up skips the time-of-day fit, the allowed windows
        // and the frequency cap.
        val safetyLane =
            CrisisMode.isFollowUp(candidate.sourceType, candidate.sourceReferenceId)
        val time =
            if (safetyLane) {
                true
            } else {
                TimeOfDayFit.fits(candidate.sourceType, now)
            }
        if (!time) {
            return TriggerStatus.SUPPRESSED
        }
        // A null consent revokes nothing, sets no windows and no cap, so the candidate passes
        // these checks.
        if (consent?.status == ConsentState.REVOKED) {
            return TriggerStatus.SUPPRESSED
        }
        if (wasRejectedToday) {
            return TriggerStatus.SUPPRESSED
        }
        // No allowed windows means no schedule restriction.
        val allowedWindows = consent?.allowedWindows.orEmpty()
        val inSchedule = allowedWindows.isEmpty() || allowedWindows.any { inWindow(now, it) }
        // Only priorities below P4 wait for an allowed window. P4 and above go on outside the
        // schedule.
        if (!inSchedule && candidate.priority < Priority.P4 && !safetyLane) {
            return TriggerStatus.DEFERRED
        }
        val cap = consent?.maxFrequencyCount
        // With a cap of 3 and 3 already delivered, the fourth is deferred. A cap of 0 defers every
        // non-safety candidate.
        if (!safetyLane && cap != null && deliveredTodayCount >= cap) {
            return TriggerStatus.DEFERRED
        }
        return TriggerStatus.ELIGIBLE
    }

    /** Whether [now] falls inside the consent's allowed [window]; a window
     *  whose start is after its end wraps past midnight. */
    private fun inWindow(now: LocalTime, window: TimeWindow): Boolean {
        val start = LocalTime.parse(window.start, timeFormat)
        val end = LocalTime.parse(window.end, timeFormat)
        // Both ends are inclusive. For 22:00–06:00, both 23:30 and 05:00 are inside, but 12:00 is
        // not. Equal start and end match only that exact time.
        return if (start <= end) now in start..end else now >= start || now <= end
    }
}
