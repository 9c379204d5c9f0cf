package com.pritevo.app.wellness

import com.pritevo.app.proactive.TriggerCandidate
import java.time.Instant
import java.time.ZoneId

/**
 * **The wake is one morning, no matter who booked it.** Groups the pings of a single morning so
 * that proof of waking on one of them can close the others.
 */
object HostSetWake {

    /** True when two due-times fall on the same LOCAL calendar date — same-morning membership. */
    fun sameMorning(a: Long, b: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        Instant.ofEpochMilli(a).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(b).atZone(zone).toLocalDate()

    /** True for a ping that was HOST-set — an alarm or a timed reminder. */
    fun isHostSetRef(reference: String?): Boolean =
        reference != null && (reference.startsWith("alarm_") || reference.startsWith("reminder_"))

    /**
     * **Rhythm rows to retire once the host is up today** — pending rows of the same morning as
     * [now] that are not host-set alarms or reminders. Empty when [hostUpToday] is false.
     */
    fun rhythmRowsToRetire(
        pending: List<TriggerCandidate>,
        now: Long,
        hostUpToday: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<TriggerCandidate> =
        if (!hostUpToday) emptyList()
        else pending.filter { !isHostSetRef(it.sourceReferenceId) && sameMorning(it.scheduledAt, now, zone) }

    /**
     * **The other pings of the same morning** — pending rows of the same morning whose source
     * reference differs from [dateReference], plus the host-set rows among [settled] that match
     * the same way.
     */
    fun hostSetFor(
        pending: List<TriggerCandidate>,
        scheduledAt: Long,
        dateReference: String,
        zone: ZoneId = ZoneId.systemDefault(),
        /** Already-settled rows; only host-set ones of the same morning are included. */
        settled: List<TriggerCandidate> = emptyList(),
    ): List<TriggerCandidate> =
        pending.filter { it.sourceReferenceId != dateReference && sameMorning(it.scheduledAt, scheduledAt, zone) } +
            settled.filter {
                // Only host-set rows are taken from settled; a null reference is never host-set.
                // Matching is by reference, so every row sharing the date reference is left out.
                isHostSetRef(it.sourceReferenceId) &&
                    it.sourceReferenceId != dateReference &&
                    sameMorning(it.scheduledAt, scheduledAt, zone)
            }

    /**
     * **The rivals of a kept row** — every pending row of the same morning as [scheduledAt]
     * other than the one with id [keepId].
     */
    fun rivalsOf(
        pending: List<TriggerCandidate>,
        keepId: String,
        scheduledAt: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<TriggerCandidate> =
        pending.filter {
            // Rows are matched by id here rather than by reference, so host-set and rhythm rows
            // alike count as rivals. Same morning means the same local date: 23:50 and 00:10 are
            // different mornings.
            it.id != keepId &&
                sameMorning(it.scheduledAt, scheduledAt, zone)
        }
}
