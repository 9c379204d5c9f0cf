package com.pritevo.app.medication

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Schedule math for the multi-slot medication model.
 *
 * `timeOfDay` is a comma-separated list of slots, each either a named preset
 * (`MORNING` / `NOON` / `EVENING`) or a concrete `HH:mm`. This object parses,
 * sorts, and decides which slots are due.
 */
object MedicationSchedule {

    private val NAMED = mapOf(
        "MORNING" to LocalTime.of(8, 0),
        "NOON" to LocalTime.of(12, 0),
        "EVENING" to LocalTime.of(18, 0)
    )
    /**
     * Used both for blank input and for any entry that fails to parse, so such entries land at
     * 08:00.
     */
    private val FALLBACK = LocalTime.of(8, 0)

    /** The time a named preset stands for, or null for anything that is not
     *  a preset name. */
    fun defaultTime(preset: String): LocalTime? = NAMED[preset.uppercase()]

    /** Slots for a medication, sorted earliest→latest. Named presets replaced
     *  by a concrete time in the same window (see [replacedPresets]) are
     *  dropped. Unknown/blank input still yields [FALLBACK] so a med is never
     *  scheduled with zero alarms. */
    fun slotsFor(timeOfDay: String): List<LocalTime> {
        // Empty entries from ",," or a trailing comma are dropped before parsing.
        val raw = timeOfDay.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Example: "MORNING,07:00" drops MORNING and yields [07:00]. "MORNING,08:00" replaces
        // nothing, and both resolve to 08:00, so distinct leaves one slot.
        val replaced = replacedPresets(raw)
        // Compared on the uppercased form, the same form `replacedPresets` keys on.
        val kept = raw.filterNot { it.uppercase() in replaced }
        // De-duplicated so two slots resolving to the same time can't schedule
        // duplicate alarms.
        val slots = kept.map { parseSlot(it) }.distinct().sorted()
        return slots.ifEmpty { listOf(FALLBACK) }
    }

    /** Named preset that owns an hour window: MORNING [05,12), NOON [12,17),
     *  EVENING [17,24). null outside any preset window (00–04). */
    fun presetFor(time: LocalTime): String? = when (time.hour) {
        in 5..11 -> "MORNING"
        in 12..16 -> "NOON"
        in 17..23 -> "EVENING"
        else -> null // 00–04, no preset window
    }

    /** Named presets that a concrete time in [raw] replaces, i.e. the preset
     *  owning that time's window. */
    private fun replacedPresets(raw: List<String>): Set<String> =
        raw.filter { it.uppercase() !in NAMED }
            .mapNotNull { slot -> runCatching { LocalTime.parse(slot) }.getOrNull() }
            // A concrete time equal to its own preset's canonical NAMED time
            // does not replace that preset.
            .mapNotNull { presetFor(it)?.takeIf { preset -> NAMED[preset] != it } }
            .toSet()

    /** [raw] with any replaced named presets removed — the same rule
     *  [slotsFor] schedules from. */
    fun withoutReplacedPresets(raw: List<String>): List<String> {
        val replaced = replacedPresets(raw)
        return raw.filterNot { it.uppercase() in replaced }
    }

    /** Raw stored strings sorted by their slot time, keeping named-preset
     *  spellings verbatim. */
    private fun sortedRaw(slots: List<String>): List<String> =
        slots.sortedWith(compareBy { parseSlot(it) })

    /**
     * [slots] with [time] added. A time equal to its preset's canonical time
     * is stored as the preset name instead; any other parseable time replaces
     * the preset owning its window. An unparsable [time] is appended as is.
     */
    fun withTime(slots: List<String>, time: String): List<String> {
        if (time in slots) return slots
        val parsed = runCatching { LocalTime.parse(time) }.getOrNull()
            ?: return slots + time
        val preset = presetFor(parsed)
        // A time at its preset's canonical value is stored as the name, so "12:00" becomes "NOON"
        // and is not added twice.
        if (preset != null && NAMED[preset] == parsed) {
            return if (preset in slots) slots else sortedRaw(slots + preset)
        }
        // preset is null for 00–04, so a night time never removes a preset. Example: ["MORNING"]
        // with "07:30" → ["07:30"].
        val kept = slots.filterNot { it.uppercase() == preset }
        return sortedRaw(kept + time)
    }

    /** Toggle: selecting a preset that is already chosen deselects it.
     *  Otherwise the preset is added and any concrete time whose window
     *  [presetFor] maps to this preset is dropped; named presets and
     *  unparsable entries are kept. */
    fun withPreset(slots: List<String>, preset: String): List<String> {
        if (preset in slots) return slots - preset
        val kept = slots.filterNot { slot ->
            if (slot.uppercase() in NAMED) return@filterNot false // preset as its own literal
            // Entries that are neither a preset name nor parseable are kept.
            val time = runCatching { LocalTime.parse(slot) }.getOrNull() ?: return@filterNot false
            presetFor(time) == preset // concrete time inside the preset's window
        }
        return sortedRaw(kept + preset)
    }


    /**
     * Whether a scheduled [slot] counts as taken, given the intake [logs].
     * A log tagged with one of [slots] covers only its own slot, when taken
     * no earlier than [EARLY_INTAKE_MINUTES] before it or after midnight for
     * an evening slot. Any other log covers [slot] when taken within the
     * early window up to the slot, or later while [slot] is still the latest
     * slot at or before the taken time.
     */
    fun isCoveredByIntake(slot: LocalTime, slots: List<LocalTime>, logs: List<IntakeLog>): Boolean {
        return logs.any { log ->
            if (log.scheduled in slots) {
                // There is no upper bound here. A tagged take any time later that day still covers
                // its own slot.
                log.scheduled == slot &&
                    (slot.toSecondOfDay() - log.taken.toSecondOfDay() <= EARLY_INTAKE_MINUTES * 60 ||
                        isAfterMidnightFor(slot, log.taken))
            } else {
                // && binds tighter than ||, so an untagged log either falls in the early window up
                // to the slot or comes later while this slot is still the latest one reached.
                // Slots 08:00 and 20:00, untagged take at 09:30: covers 08:00 only.
                log.taken >= slot.minusMinutes(EARLY_INTAKE_MINUTES) && log.taken <= slot ||
                    (log.taken > slot &&
                        slots.lastOrNull { it <= log.taken } == slot)
            }
        }
    }

    /** How many minutes before a slot an intake still counts for it. */
    const val EARLY_INTAKE_MINUTES = 90L

    /** A take before this hour still counts for an evening slot. */
    const val LATE_EVENING_GRACE_UNTIL_HOUR = 3

    /** Earliest slot time treated as an evening slot. */
    private val EVENING_FROM = LocalTime.of(17, 0)

    /** Whether [taken] is a past-midnight intake for the evening [slot]. */
    private fun isAfterMidnightFor(slot: LocalTime, taken: LocalTime): Boolean =
        slot >= EVENING_FROM && taken.hour < LATE_EVENING_GRACE_UNTIL_HOUR

    /**
     * The scheduled slot a log should be tagged as, for a take at [takenAt]
     * under [timeOfDay]: the latest slot at or before [takenAt], or the first
     * slot when every slot is later.
     */
    fun scheduledSlotFor(timeOfDay: String, takenAt: LocalTime): LocalTime {
        val slots = slotsFor(timeOfDay)
        // A take before every slot is tagged as the first one. Slots 08:00 and 20:00, take at
        // 06:45 → 08:00.
        return slots.lastOrNull { it <= takenAt } ?: slots.first()
    }

    /** Whether any slot of [timeOfDay] has been reached by [now]. */
    fun isDueBy(timeOfDay: String, now: LocalTime): Boolean = slotsFor(timeOfDay).any { it <= now }

    /**
     * Slots of [timeOfDay] for [today], given the medication's [startAt]: all
     * slots if it started before today, none if it starts after today, and
     * only the slots not before its start time if it starts today.
     */
    fun slotsToday(timeOfDay: String, today: LocalDate, startAt: LocalDateTime?): List<LocalTime> {
        val slots = slotsFor(timeOfDay)
        // Without a start, every slot applies.
        val start = startAt ?: return slots
        if (start.toLocalDate().isBefore(today)) return slots
        if (start.toLocalDate().isAfter(today)) return emptyList()
        // A slot equal to the start time is kept. Start today at 09:00 with slots 08:00 and 20:00
        // → [20:00].
        return slots.filterNot { it.isBefore(start.toLocalTime()) }
    }

    /** Whether any of today's slots ([slotsToday]) has been reached by [now]. */
    fun isDueToday(timeOfDay: String, now: LocalDateTime, startAt: LocalDateTime?): Boolean =
        slotsToday(timeOfDay, now.toLocalDate(), startAt).any { it <= now.toLocalTime() }

    /** "07:00" → 07:00; "MORNING" → canonical preset; garbage → FALLBACK. */
    internal fun parseSlot(raw: String): LocalTime =
        NAMED[raw.uppercase()] ?: runCatching { LocalTime.parse(raw) }.getOrDefault(FALLBACK)
}
