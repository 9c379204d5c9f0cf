package com.pritevo.app.proactive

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
