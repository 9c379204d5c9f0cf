package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.wellness.HostSetWake
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure quiet-window decision.
 *
 * A trigger stays quiet when an active quiet window covers it and its source may not pass
 * that window, or when a background trigger falls before the morning floor.
 */
internal object QuietGuard {

    /**
     * Shared verdict for every non-quiet outcome, so no new object is built when nothing holds the
     * trigger back.
     */
    private val NOT_QUIET = Verdict(quiet = false, reason = null, until = null)

    /**
     * True iff this is a morning-wake or generic alarm whose reference is a host-set wake
     * ([HostSetWake.isHostSetRef]).
     */
    internal fun isHostSetAlarm(sourceType: TriggerSourceType, sourceReferenceId: String?): Boolean =
        (sourceType == TriggerSourceType.MORNING_WAKE ||
        sourceType == TriggerSourceType.GENERIC_ALARM) &&
        HostSetWake.isHostSetRef(sourceReferenceId)

    /** Pure decision. */
    fun decide(
        sourceType: TriggerSourceType,
        windows: List<QuietWindow>,
        morningFloorMinute: Int?,
        at: Long,
        scheduledAt: Long?,
        zone: ZoneId = ZoneId.systemDefault(),
        /**
         * Reference of the trigger; host-set wake references ([HostSetWake.isHostSetRef])
         * and crisis follow-ups bypass the morning floor.
         */
        sourceReferenceId: String? = null,
        /** A re-ask after a first refusal. */
        isRepeat: Boolean = false
    ): Verdict {
        // A repeated morning wellness check-in stays quiet for as long as a multi-day host
        // rest window is open: the question is asked once, not again.
        if (isRepeat && sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN) {
            // The end is exclusive: a trigger at exactly endAt is no longer inside the rest
            // window. Only the first matching window is used.
            val restUntil = windows.firstOrNull {
                it.kind == QuietWindowKind.HOST_REST_MULTIDAY && at >= it.startAt && at < it.endAt
            }
            // Without an open rest window, a repeat is judged like any other trigger below.
            if (restUntil != null) {
                return Verdict(
                    quiet = true,
                    reason = "rust meerdere dagen tot ${clock(restUntil.endAt, zone)}: één keer vragen, niet herhalen",
                    until = restUntil.endAt,
                    windowKind = restUntil.kind
                )
            }
        }

        // Check both the planned fire instant AND "now"; medical windows win, then the
        // latest end.
        val hits = listOfNotNull(
            quietWindowCovering(windows, at),
            scheduledAt?.let { quietWindowCovering(windows, it) }
        ).filterNot { PolicyEvaluator.mayPassQuietWindow(sourceType, it, sourceReferenceId) }
        // A MEDICAL window is chosen even if another ends later. Example: a MEDICAL window ending
        // 07:00 and another ending 08:00 give until 07:00.
        val coveringEnd = hits
            .sortedWith(
                compareBy<QuietWindow> { if (it.kind == QuietWindowKind.MEDICAL) 0 else 1 }
                    .thenByDescending { it.endAt }
            )
            .firstOrNull()
        // Empty hits means neither instant sits in a window this source may not pass, so only the
        // floor can still hold it back.
        if (coveringEnd != null) {
            return Verdict(
                quiet = true,
                reason = "stiltevenster ${coveringEnd.kind.name} tot ${clock(coveringEnd.endAt, zone)}",
                until = coveringEnd.endAt,
                windowKind = coveringEnd.kind,
            )
        }

        // Medication, host-set alarms, appointments, host-set wake references and crisis
        // follow-ups bypass the floor. Everything else waits until the floor minute.
        if (morningFloorMinute != null &&
            sourceType != TriggerSourceType.MEDICATION &&
            !isHostSetAlarm(sourceType, sourceReferenceId) &&
            sourceType != TriggerSourceType.APPOINTMENT &&
            !HostSetWake.isHostSetRef(sourceReferenceId) &&
            !CrisisMode.isFollowUp(sourceType, sourceReferenceId)
        ) {
            // The floor is judged on "at" only; scheduledAt plays no part here.
            val zdt = Instant.ofEpochMilli(at).atZone(zone)
            val minuteOfDay = zdt.hour * 60 + zdt.minute
            // Example: a floor of 420 (07:00) and at 06:15 (375) defers to 07:00 on the same local
            // date. From 07:00 on, nothing is deferred.
            if (minuteOfDay < morningFloorMinute) {
                // If the floor time falls in a daylight-saving gap, java.time moves it forward by
                // the gap length.
                val deferUntil = zdt.toLocalDate()
                    .atTime(morningFloorMinute / 60, morningFloorMinute % 60)
                    .atZone(zone)
                    .toInstant()
                    .toEpochMilli()
                // byFloor is set only here, which tells callers the morning floor held the
                // trigger, not a window.
                return Verdict(
                    quiet = true,
                    reason = "ochtendvloer tot ${QuietGuard.hhmm(morningFloorMinute)}",
                    until = deferUntil,
                    byFloor = true
                )
            }
        }
        return NOT_QUIET
    }

    /**
     * System-facing wrapper: loads the active quiet windows and the morning floor. A failed
     * read counts as no windows / no floor.
     */
    suspend fun check(
        context: Context,
        sourceType: TriggerSourceType,
        at: Long = System.currentTimeMillis(),
        scheduledAt: Long? = null,
        sourceReferenceId: String? = null,
        isRepeat: Boolean = false
    ): Verdict {
        // A failed read yields no windows, so a storage error never keeps a trigger quiet by
        // itself.
        val windows = runCatching {
            // Queried at the earlier of the two instants; decide still checks each returned window
            // against both.
            val queryAt = minOf(at, scheduledAt ?: at)
            NareaDatabase.get(context).quietWindowDao().active(queryAt)
        }.getOrDefault(emptyList())
        // A null floor turns the morning-floor check off.
        val floor = runCatching { HouseRulesLocal.morningFloorMinute(context) }.getOrNull()
        // The zone is left at its default, the system zone.
        return decide(
            sourceType,
            windows,
            floor,
            at,
            scheduledAt,
            sourceReferenceId = sourceReferenceId,
            isRepeat = isRepeat
        )
    }

    /**
     * Decision with its reason and the instant the quiet ends.
     */
    data class Verdict(
        val quiet: Boolean,
        val reason: String?,
        val until: Long?,
        /** True when only the morning floor held the trigger back. */
        val byFloor: Boolean = false,
        val windowKind: QuietWindowKind? = null
    )

    /**
     * Times in reasons are shown as HH:mm in the given zone.
     */
    private fun clock(epoch: Long, zone: ZoneId): String {
        val zdt = Instant.ofEpochMilli(epoch).atZone(zone)
        return hhmm(zdt.hour * 60 + zdt.minute)
    }

    /**
     * Expects a minute of the day, 0 to 1439. Example: 425 gives "07:05".
     */
    private fun hhmm(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
}
