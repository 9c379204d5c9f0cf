package com.pritevo.app.proactive

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.pritevo.app.wellness.reaskTrigger
import java.util.concurrent.TimeUnit

/**
 * Single source of truth for the voice re-ask ladder for proactive triggers.
 *
 * Armed voice reminders are persisted in SharedPreferences so they survive
 * process death between AlarmManager ticks.
 */
object ProactiveVoiceLadder {

    /**
     * Snapshot of one armed trigger, rebuilt by current from its trigger-id-prefixed preference
     * keys; all times are epoch milliseconds.
     */
    data class State(
        val triggerId: String,
        val sourceType: TriggerSourceType,
        val firstActivityAt: Long,
        val nextReaskAt: Long,
        val lastSpokenAt: Long,
        val repeatsDone: Int = 0,
    )

    /**
     * Reads the counter that arm and snoozeUntil reset to 0 and recordRepeat increments; a
     * never-armed or cleared trigger reads as 0.
     */
    fun repeatsDone(context: Context, triggerId: String): Int =
        prefs(context).getInt("${triggerId}_repeats_done", 0)

    /**
     * Only arm writes this, from its consecutiveMisses argument, and clear removes it; it selects
     * the ladder config and the medication repeat budget.
     */
    fun consecutiveMisses(context: Context, triggerId: String): Int =
        prefs(context).getInt("${triggerId}_misses", 0)

    fun recordRepeat(context: Context, triggerId: String) {
        /**
         * Increments from the stored value, so the first call after arm stores 1; apply updates
         * the in-memory value at once and writes to disk later.
         */
        prefs(context).edit()
            .putInt("${triggerId}_repeats_done", repeatsDone(context, triggerId) + 1)
            .apply()
    }

    fun hasExhaustedRepeats(
        context: Context,
        triggerId: String,
        sourceType: TriggerSourceType,
    ): Boolean {
        // Only medication has a miss-dependent budget here; alarm-audio and other types are
        // bounded by wakeRepeatsExhausted and shouldStopAfterRepeats.
        if (sourceType != TriggerSourceType.MEDICATION) return false
        // The comparison is >=, so a budget of 2 counts as exhausted once repeatsDone reaches 2.
        return repeatsDone(context, triggerId) >= MedicationRepeatPolicy.repeatsFor(
            consecutiveMisses(context, triggerId)
        )
    }

    private const val PREFS = "proactive_voice_ladder"
    /**
     * Set of currently armed trigger ids; current treats an id outside it as not armed even if its
     * other keys remain.
     */
    private const val KEY_ARMED_IDS = "armed_ids"

    /**
     * Guards every read-modify-write of the armed set, so concurrent arm and clear calls in this
     * process cannot overwrite each other's change.
     */
    private val armedLock = Any()

    /** Types that speak exactly once — the ladder must never be armed for them. */
    val NO_REPEAT_TYPES = setOf(TriggerSourceType.ACTIVITY_SUGGESTION)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty set, so a fresh install has nothing armed.
     */
    private fun armedIds(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_ARMED_IDS, emptySet()) ?: emptySet()

    private fun mutateArmedIds(context: Context, change: (Set<String>) -> Set<String>) {
        // commit writes synchronously, so the new set is stored before the lock is released;
        // callers build a new set with + or - instead of modifying the instance getStringSet
        // returned.
        mutateArmedIds(
            read = { armedIds(context) },
            write = { ids -> prefs(context).edit().putStringSet(KEY_ARMED_IDS, ids).commit() },
            change = change,
        )
    }

    /**
     * Performs the read-modify-write of the armed ids under the shared lock.
     */
    internal fun mutateArmedIds(
        read: () -> Set<String>,
        write: (Set<String>) -> Unit,
        change: (Set<String>) -> Set<String>,
    ) {
        // Read, change and write all run inside the lock; the overload takes plain lambdas, so it
        // works with any store, not only SharedPreferences.
        synchronized(armedLock) { write(change(read())) }
    }

    fun arm(
        context: Context,
        triggerId: String,
        sourceType: TriggerSourceType,
        firstActivityAt: Long,
        now: Long,
        consecutiveMisses: Int = 0,
    ) {
        // Single-shot types are never armed; clearing also cancels any alarm and removes keys left
        // by an earlier arm of the same id.
        if (sourceType in NO_REPEAT_TYPES) {
            clear(context, triggerId)
            return
        }
        // Morning series report to the ledger, which returns the series start
        // the timer counts from. Other types keep the caller's anchor.
        // Fail-open: a ledger fault falls back to now.
        val anchor = if (MorningCheckEscalation.silentUntilDeadline(sourceType)) {
            runCatching { MorningCheckLedger.onArm(context, triggerId, now) }.getOrDefault(now)
        } else {
            firstActivityAt
        }
        // Any other ladder of the same morning type armed more than 12 hours
        // ago is superseded here, so it is cleared.
        if (MorningCheckEscalation.silentUntilDeadline(sourceType)) {
            // Example: another ladder of the same type anchored 13 hours before now exceeds
            // 43,200,000 ms and is cleared, closing its ledger series; one anchored 11 hours ago
            // stays armed.
            allArmed(context)
                .filter { other ->
                    other.triggerId != triggerId &&
                        other.sourceType == sourceType &&
                        now - other.firstActivityAt > TimeUnit.HOURS.toMillis(12)
                }
                .forEach { stale -> clear(context, stale.triggerId) }
        }
        // A fresh arm always starts from repeatsDone 0; the config's reaskIntervalMs is handed
        // over as the default interval for this type and miss count.
        val nextReaskAt = MorningCheckEscalation.nextReaskAt(
            type = sourceType,
            firstActivityAt = anchor,
            repeatsDone = 0,
            now = now,
            intervalMs = ladderConfigFor(sourceType, consecutiveMisses).reaskIntervalMs,
        )
        // Writes the same seven suffixed keys that clear removes; apply makes them readable in
        // memory before the armed set is updated below.
        prefs(context).edit()
            .putString("${triggerId}_source", sourceType.name)
            .putLong("${triggerId}_first_activity_at", anchor)
            .putLong("${triggerId}_next_reask_at", nextReaskAt)
            .putLong("${triggerId}_last_spoken_at", now)
            // Per-cycle anchor for the wake ladder's ceiling; unlike
            // `first_activity_at` it is reset by snoozeUntil.
            .putLong("${triggerId}_cycle_start", now)
            .putInt("${triggerId}_misses", consecutiveMisses)
            .putInt("${triggerId}_repeats_done", 0)
            .apply()

        // Must precede scheduleNextAlarm: its default sourceType comes from current, which returns
        // null for ids not yet in the armed set, and a null type takes the inexact path.
        mutateArmedIds(context) { it + triggerId }
        scheduleNextAlarm(context, triggerId, nextReaskAt)
    }

    fun current(context: Context, triggerId: String): State? {
        // Null for an id that is not armed, has no stored source, or stores a name matching no
        // TriggerSourceType constant.
        if (triggerId !in armedIds(context)) return null
        val p = prefs(context)
        val sourceName = p.getString("${triggerId}_source", null) ?: return null
        val sourceType = runCatching { TriggerSourceType.valueOf(sourceName) }.getOrNull()
            ?: return null
        // Missing timestamps read as 0; lastSpokenAt falls back to firstActivityAt when its own
        // key is absent.
        return State(
            triggerId = triggerId,
            sourceType = sourceType,
            firstActivityAt = p.getLong("${triggerId}_first_activity_at", 0L),
            nextReaskAt = p.getLong("${triggerId}_next_reask_at", 0L),
            lastSpokenAt = p.getLong(
                "${triggerId}_last_spoken_at",
                p.getLong("${triggerId}_first_activity_at", 0L),
            ),
            repeatsDone = p.getInt("${triggerId}_repeats_done", 0),
        )
    }

    /** All currently-armed proactive triggers, used to seed voice sessions. */
    fun allArmed(context: Context): List<State> =
        armedIds(context).mapNotNull { current(context, it) }

    /**
     * True while a silent-until-deadline series is waiting between questions:
     * its first question already went out.
     */
    fun isWaitingSilently(state: State): Boolean =
        MorningCheckEscalation.silentUntilDeadline(state.sourceType) && state.repeatsDone >= 1

    /**
     * The trigger-ids a start of the voice agent should be seeded with.
     * Silently-waiting morning checks are excluded.
     */
    fun armedForSession(context: Context): Set<String> =
        allArmed(context)
            .filterNot { isWaitingSilently(it) }
            .map { it.triggerId }
            .toSet()

    /**
     * Speaks an armed trigger again now, through every guard of the first delivery; the re-ask
     * itself is the care side's [reaskTrigger].
     */
    suspend fun reask(context: Context, triggerId: String) = reaskTrigger(context, triggerId)

    fun scheduleReaskAt(context: Context, triggerId: String, at: Long) {
        val state = current(context, triggerId) ?: return
        // The requested time is capped against the deadline using the wall clock rather than a
        // caller-supplied now; the capped value is both stored and scheduled.
        val capped = MorningCheckEscalation.capAtDeadline(
            type = state.sourceType,
            firstActivityAt = state.firstActivityAt,
            now = System.currentTimeMillis(),
            at = at,
        )
        prefs(context).edit().putLong("${triggerId}_next_reask_at", capped).apply()
        scheduleNextAlarm(context, triggerId, capped)
    }

    /**
     * Skip an unhandled tick: a silent-until-deadline series is moved straight
     * to its deadline, any other type stops repeating.
     */
    fun skipRepeat(context: Context, triggerId: String) {
        val state = current(context, triggerId) ?: return
        // Non-silent types go through clear with its default, so their ledger series is closed
        // too.
        if (!MorningCheckEscalation.silentUntilDeadline(state.sourceType)) {
            clear(context, triggerId)
            return
        }
        // The series deadline still passes through scheduleReaskAt and its cap.
        scheduleReaskAt(
            context,
            triggerId,
            MorningCheckEscalation.deadlineAt(state.firstActivityAt),
        )
    }

    fun resetReaskTimer(context: Context, triggerId: String, now: Long) {
        val state = current(context, triggerId) ?: return
        // Unlike arm, the next time uses the stored repeatsDone, so the escalation sees how far
        // the ladder has progressed.
        val nextReaskAt = MorningCheckEscalation.nextReaskAt(
            type = state.sourceType,
            firstActivityAt = state.firstActivityAt,
            repeatsDone = repeatsDone(context, triggerId),
            now = now,
            intervalMs = ladderConfigFor(state.sourceType, consecutiveMisses(context, triggerId)).reaskIntervalMs,
        )
        // Only lastSpokenAt moves; firstActivityAt, cycle start and counters stay, so deadlines
        // keep counting from the original anchor.
        prefs(context).edit()
            .putLong("${triggerId}_next_reask_at", nextReaskAt)
            .putLong("${triggerId}_last_spoken_at", now)
            .apply()
        scheduleNextAlarm(context, triggerId, nextReaskAt)
    }

    fun snooze(context: Context, triggerId: String, now: Long) {
        val state = current(context, triggerId) ?: return
        // Rolls one reaskIntervalMs forward from now, capped at the deadline; repeatsDone and
        // lastSpokenAt stay untouched, unlike in resetReaskTimer.
        val nextReaskAt = MorningCheckEscalation.capAtDeadline(
            type = state.sourceType,
            firstActivityAt = state.firstActivityAt,
            now = now,
            at = now + ladderConfigFor(
                state.sourceType,
                consecutiveMisses(context, triggerId),
            ).reaskIntervalMs,
        )
        prefs(context).edit()
            .putLong("${triggerId}_next_reask_at", nextReaskAt)
            .apply()
        scheduleNextAlarm(context, triggerId, nextReaskAt)
    }

    /**
     * Push the same trigger to a concrete later time instead of rolling the
     * ladder interval from now. Resets the cycle (repeats + cycle anchor).
     * No-op for an unknown trigger.
     */
    fun snoozeUntil(context: Context, triggerId: String, untilMs: Long) {
        if (current(context, triggerId) == null) return
        // Cycle start becomes untilMs, so the 20-minute wake window restarts at the snoozed time,
        // while firstActivityAt and the misses count are kept.
        prefs(context).edit()
            .putLong("${triggerId}_next_reask_at", untilMs)
            .putLong("${triggerId}_cycle_start", untilMs)
            .putInt("${triggerId}_repeats_done", 0)
            .apply()
        scheduleNextAlarm(context, triggerId, untilMs)
    }

    /**
     * Stop repeating a trigger.
     *
     * @param closeLedger true (default) to also close the trigger's ledger series.
     */
    fun clear(context: Context, triggerId: String, closeLedger: Boolean = true) {
        // Passing false stops the ladder but leaves the ledger series open.
        if (closeLedger) {
            // Close the open morning series. Fail-open: never abort clear().
            runCatching {
                MorningCheckLedger.onLapsed(context, triggerId, "reeks gesloten op het toestel")
            }
        }
        // Removes every key arm writes, so a later arm of the same id starts from defaults.
        prefs(context).edit()
            .remove("${triggerId}_source")
            .remove("${triggerId}_first_activity_at")
            .remove("${triggerId}_next_reask_at")
            .remove("${triggerId}_last_spoken_at")
            .remove("${triggerId}_cycle_start")
            .remove("${triggerId}_misses")
            .remove("${triggerId}_repeats_done")
            .apply()
        // Leaving the armed set makes current and allArmed skip this id; cancelAlarm then drops
        // any pending broadcast.
        mutateArmedIds(context) { it - triggerId }
        cancelAlarm(context, triggerId)
    }

    /**
     * The wake ladder's own ceiling: 3 re-asks or 20 minutes per cycle.
     */
    fun wakeLadderCeilingReached(
        sourceType: TriggerSourceType,
        repeatsDone: Int,
        cycleStartAt: Long?,
        now: Long,
    ): Boolean {
        // Only MORNING_WAKE has this ceiling; every other type returns false whatever the
        // counters.
        if (sourceType != TriggerSourceType.MORNING_WAKE) return false
        val overRepeats = repeatsDone >= WAKE_LADDER_MAX_REPEATS
        // An unknown cycle start disables the time check. Example: 2 repeats and a cycle started
        // 21 minutes ago give 1,260,000 ≥ 1,200,000 ms, so the ceiling is reached; at 19 minutes
        // it is not.
        val overWindow = cycleStartAt != null &&
            (now - cycleStartAt) >= WAKE_LADDER_WINDOW_MS
        return overRepeats || overWindow
    }

    /** Start of the current wake cycle (see [arm]); null = unknown. */
    fun cycleStartedAt(context: Context, triggerId: String): Long? =
        prefs(context).getLong("${triggerId}_cycle_start", 0L).takeIf { it > 0L }

    /**
     * Reads both inputs from storage; a cycle start of 0 or a missing key becomes null through
     * cycleStartedAt.
     */
    fun wakeCeilingReached(
        context: Context,
        triggerId: String,
        sourceType: TriggerSourceType,
        now: Long,
    ): Boolean = wakeLadderCeilingReached(
        sourceType = sourceType,
        repeatsDone = repeatsDone(context, triggerId),
        cycleStartAt = cycleStartedAt(context, triggerId),
        now = now,
    )

    /**
     * True once an alarm-audio type has run [MAX_WAKE_REPEATS] spoken repeats.
     */
    fun wakeRepeatsExhausted(
        sourceType: TriggerSourceType,
        repeatsDone: Int,
    ): Boolean = sourceType.usesAlarmAudio && repeatsDone >= MAX_WAKE_REPEATS

    /**
     * Types other than medication and alarm-audio types stop after
     * [REPEATS_PER_CHECK] repeats.
     */
    fun shouldStopAfterRepeats(
        sourceType: TriggerSourceType,
        repeatsDone: Int,
    ): Boolean = when {
        // Medication stops through hasExhaustedRepeats and alarm-audio types through
        // wakeRepeatsExhausted, so neither is bounded here.
        sourceType == TriggerSourceType.MEDICATION -> false
        sourceType.usesAlarmAudio -> false
        else -> repeatsDone >= REPEATS_PER_CHECK
    }

    fun isPastDeadline(
        state: State,
        now: Long,
        consecutiveMisses: Int = 0,
    ): Boolean {
        // Deadline is firstActivityAt plus the config's deadlineMs; reaching it exactly counts as
        // past. Example: anchor 1,000,000 and deadlineMs 600,000 give 1,600,000.
        val deadline = state.firstActivityAt +
            ladderConfigFor(state.sourceType, consecutiveMisses).deadlineMs
        return now >= deadline
    }

    /**
     * Types whose re-asks use an exact alarm; all others take the inexact path.
     */
    fun needsExactRepeat(sourceType: TriggerSourceType?): Boolean =
        sourceType in setOf(
            TriggerSourceType.MORNING_WAKE,
            TriggerSourceType.GENERIC_ALARM,
            TriggerSourceType.MORNING_WELLNESS_CHECKIN,
            TriggerSourceType.MEDICATION,
        )

    /**
     * The default sourceType reads storage; callers that know the type can pass it, and a null
     * type is scheduled inexactly.
     */
    fun scheduleNextAlarm(
        context: Context,
        triggerId: String,
        atMillis: Long,
        sourceType: TriggerSourceType? = current(context, triggerId)?.sourceType,
    ) {
        // Without an AlarmManager or a PendingIntent nothing is scheduled, with no error.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code, so setting an alarm
        // with it replaces the trigger's earlier alarm instead of adding a second one.
        val pendingIntent = pendingIntentFor(
            context,
            triggerId,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        if (!needsExactRepeat(sourceType)) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
            return
        }
        // Below API level S the permission check is skipped and canUseExact is true; from S on it
        // follows TriggerScheduler.canUseExactAlarm with the current permission state.
        val canUseExact = !(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !TriggerScheduler.canUseExactAlarm(
                    Build.VERSION.SDK_INT,
                    alarmManager.canScheduleExactAlarms(),
                )
            )
        try {
            if (canUseExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    atMillis,
                    pendingIntent,
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    atMillis,
                    pendingIntent,
                )
            }
        } catch (_: SecurityException) {
            // If the exact call throws SecurityException the alarm is still set inexactly, so the
            // re-ask is not lost.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent)
        }
    }

    private fun cancelAlarm(context: Context, triggerId: String) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, leaving nothing to
        // cancel.
        val pendingIntent = pendingIntentFor(
            context,
            triggerId,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) ?: return
        alarmManager.cancel(pendingIntent)
    }

    private fun pendingIntentFor(context: Context, triggerId: String, flags: Int): PendingIntent? {
        val intent = Intent(context, ProactiveVoiceLadderReceiver::class.java)
            .putExtra("trigger_id", triggerId)
        // PendingIntent matching ignores extras, so the request code derived from the trigger id
        // is what tells triggers apart, and it must be identical when scheduling and cancelling.
        return PendingIntent.getBroadcast(
            context,
            triggerId.hashCode(),
            intent,
            flags,
        )
    }

    /**
     * At 1, other types stop as soon as one repeat is recorded.
     */
    const val REPEATS_PER_CHECK = 1

    /** Hard ceiling on spoken wake repeats. */
    const val MAX_WAKE_REPEATS = 6

    /** See [wakeLadderCeilingReached]. */
    const val WAKE_LADDER_MAX_REPEATS = 3
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, measured from the stored cycle start.
     */
    const val WAKE_LADDER_WINDOW_MS = 20L * 60 * 1000

}

/** Minimum gap between pickup-triggered re-asks. */
private const val MIN_PICKUP_REASK_GAP_MS = 60_000L

/**
 * The pickup gap is a quarter of the re-ask interval, floored at MIN_PICKUP_REASK_GAP_MS:
 * 1_800_000 / 4 = 450_000 ms, and 600_000 / 4 = 150_000 ms.
 */
private const val PICKUP_GAP_DIVISOR = 4L

/**
 * The first LadderConfig argument is the re-ask interval in milliseconds.
 */
private val LADDER_CONFIG: Map<TriggerSourceType, LadderConfig> = mapOf(
    TriggerSourceType.MORNING_WELLNESS_CHECKIN to LadderConfig(1_800_000L, 9_000_000L),
    TriggerSourceType.MEDICATION to LadderConfig(900_000L, 3_600_000L),
    TriggerSourceType.WELLBEING_CHECKIN to LadderConfig(1_800_000L, 9_000_000L),
    TriggerSourceType.MORNING_WAKE to LadderConfig(300_000L, 86_400_000L),
    TriggerSourceType.GENERIC_ALARM to LadderConfig(600_000L, 600_000L),
    TriggerSourceType.HYDRATION_CHECK to LadderConfig(900_000L, 3_600_000L),
)

private val DEFAULT_LADDER_CONFIG = LadderConfig(1_800_000L, 9_000_000L)

/** Types die na het verstrijken van de deadline nog één alert krijgen. */
val ALERT_ON_DEADLINE_TYPES: Set<TriggerSourceType> = setOf(
    TriggerSourceType.MORNING_WELLNESS_CHECKIN,
    TriggerSourceType.MEDICATION,
    TriggerSourceType.WELLBEING_CHECKIN,
)

/**
 * Ladder-instellingen per triggerbron. Medicatie volgt [MedicationRepeatPolicy], afhankelijk
 * van het aantal opeenvolgende missers; onbekende types krijgen [DEFAULT_LADDER_CONFIG].
 */
fun ladderConfigFor(sourceType: TriggerSourceType, consecutiveMisses: Int = 0): LadderConfig =
    if (sourceType == TriggerSourceType.MEDICATION) {
        LadderConfig(
            MedicationRepeatPolicy.intervalMsFor(consecutiveMisses),
            MedicationRepeatPolicy.totalWindowMs(consecutiveMisses),
        )
    } else {
        LADDER_CONFIG[sourceType] ?: DEFAULT_LADDER_CONFIG
    }

/** Minimale tijd sinds het laatste uitspreken voordat oppakken een re-ask oplevert. */
fun pickupGapMsFor(sourceType: TriggerSourceType): Long =
    maxOf(MIN_PICKUP_REASK_GAP_MS, ladderConfigFor(sourceType).reaskIntervalMs / PICKUP_GAP_DIVISOR)

/**
 * Beslist wat er moet gebeuren als de gebruiker het toestel oppakt: niets, een alert
 * (deadline verstreken bij een deadline-type) of een nieuwe vraag.
 */
fun shouldReaskOnPickup(state: ProactiveVoiceLadder.State, now: Long): PickupDecision {
    // Types die tot de deadline stil blijven: na de deadline of na een herhaling geen actie meer.
    if (MorningCheckEscalation.silentUntilDeadline(state.sourceType) &&
        (ProactiveVoiceLadder.isPastDeadline(state, now) || state.repeatsDone >= 1)
    ) {
        // This check runs before the deadline branch, so a silent type never gets ALERT, even if
        // it is in ALERT_ON_DEADLINE_TYPES.
        return PickupDecision.NONE
    }
    return when {
        ProactiveVoiceLadder.isPastDeadline(state, now) ->
            if (state.sourceType in ALERT_ON_DEADLINE_TYPES) PickupDecision.ALERT else PickupDecision.NONE
        // Uses the default of zero misses, so a medication gap follows MedicationRepeatPolicy at
        // zero misses.
        now - state.lastSpokenAt < pickupGapMsFor(state.sourceType) -> PickupDecision.NONE
        else -> PickupDecision.REASK
    }
}
