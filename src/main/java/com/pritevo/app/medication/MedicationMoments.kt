/*
 * Edits a comma-separated time-of-day string by parsing it, changing it and rebuilding it. raw
 * splits the string and drops replaced presets. strictTime reads each piece as a preset name or a
 * time. build writes the distinct sorted times back out. Moments come from
 * MedicationSchedule.presetFor, and fixed ranges are used for clamping.
 */
package com.pritevo.app.medication

import java.time.LocalTime

/**
 * 按时刻把用药时间划入晨、午、夕、夜四个时段，并编辑以逗号分隔的时间串。
 *
 * 内核纯算、无 Android 依赖；时间词的解析交给 [MedicationSchedule]。
 */
object MedicationMoments {

    /** 可供用户选择的时段（不含夜间）。 */
    val choosableMoments: List<Moment> = listOf(Moment.MORNING, Moment.NOON, Moment.EVENING)

    /**
     * Any other presetFor result maps to NIGHT.
     */
    fun momentFor(time: LocalTime): Moment = when (MedicationSchedule.presetFor(time)) {
        "MORNING" -> Moment.MORNING
        "NOON" -> Moment.NOON
        "EVENING" -> Moment.EVENING
        // 其余时刻归入夜间。
        else -> Moment.NIGHT
    }

    /**
     * Pieces are trimmed and blanks removed, so " 08:00 ,, " gives one piece before
     * MedicationSchedule filters it.
     */
    private fun raw(timeOfDay: String): List<String> =
        MedicationSchedule.withoutReplacedPresets(
            timeOfDay.split(",").map { it.trim() }.filter { it.isNotEmpty() },
        )

    private fun format(time: LocalTime): String = "%02d:%02d".format(time.hour, time.minute)

    /**
     * 编辑界面用的时刻列表：去重并排序，每个时刻标出所属时段以及是否正是该时段的预设时刻。
     */
    fun slotsForEditing(timeOfDay: String): List<MomentSlot> =
        raw(timeOfDay)
            .map { MedicationSchedule.parseSlot(it) }
            .distinct()
            .sorted()
            .map { time ->
                val moment = momentFor(time)
                MomentSlot(moment, time, MedicationSchedule.defaultTime(moment.name) == time)
            }

    private fun strictTime(piece: String): LocalTime? =
        MedicationSchedule.defaultTime(piece) ?: runCatching { LocalTime.parse(piece) }.getOrNull()

    /** 由剩余的词和可选的新时刻重建时间串。 */
    private fun build(rest: List<String>, extra: LocalTime?): String {
        val times = (rest.mapNotNull { strictTime(it) } + listOfNotNull(extra)).distinct().sorted()
        // 时段内只有这一个时刻且正是预设时刻时才存预设名，否则存 HH:mm。
        val countInMoment = times.groupBy { momentFor(it) }
        val stored = times.map { time ->
            val moment = momentFor(time)
            // If MORNING holds both 08:00 and 09:30, the group size is two, so both are stored as
            // HH:mm even when one equals the preset.
            val asName = countInMoment.getValue(moment).size == 1 && MedicationSchedule.defaultTime(moment.name) == time
            if (asName) moment.name else format(time)
        }
        // 解析不出时刻的词原样保留在末尾。
        return (stored + rest.filter { strictTime(it) == null }).joinToString(",")
    }

    /** 把与 [slot] 时刻相同的词换成 [newTime]。 */
    fun withTime(timeOfDay: String, slot: MomentSlot, newTime: LocalTime): String {
        val current = raw(timeOfDay)
        // Matching is by parsed time, so a preset name and an HH:mm piece for the same time are
        // both removed. Unparseable pieces never match and stay.
        val kept = current.filterNot { strictTime(it) == slot.time }
        return build(kept, newTime)
    }

    /** 各时段包含的时间范围。 */
    fun range(moment: Moment): Pair<LocalTime, LocalTime> = when (moment) {
        Moment.MORNING -> LocalTime.of(5, 0) to LocalTime.of(11, 59)
        Moment.NOON -> LocalTime.of(12, 0) to LocalTime.of(16, 59)
        Moment.EVENING -> LocalTime.of(17, 0) to LocalTime.of(23, 59)
        Moment.NIGHT -> LocalTime.of(0, 0) to LocalTime.of(4, 59)
    }

    /** 把时刻限制在时段范围内；夜间时段原样返回。 */
    fun clampToMoment(moment: Moment, time: LocalTime): LocalTime {
        if (moment == Moment.NIGHT) return time
        val (lo, hi) = range(moment)
        // For example, NOON with 18:30 returns 16:59, and NOON with 07:00 returns 12:00.
        return when {
            time.isBefore(lo) -> lo
            time.isAfter(hi) -> hi
            else -> time
        }
    }

    /** 去掉与 [slot] 时刻相同的词。 */
    fun withoutSlot(timeOfDay: String, slot: MomentSlot): String =
        build(raw(timeOfDay).filterNot { strictTime(it) == slot.time }, extra = null)

    /** 切换一个时段：没有时刻则加入其预设时刻，已有则全部去掉。 */
    fun toggle(timeOfDay: String, moment: Moment): String {
        val current = raw(timeOfDay)
        // Unparseable pieces give null and never count as part of the moment.
        val inMoment = current.filter { strictTime(it)?.let(::momentFor) == moment }
        if (inMoment.isEmpty()) {
            // 夜间不自动加入时刻，原样返回。
            return if (moment == Moment.NIGHT) current.joinToString(",")
            else build(current, MedicationSchedule.defaultTime(moment.name))
        }
        // Subtracting the set removes every piece in that moment, duplicates included, before
        // build re-sorts what remains.
        return build(current - inMoment.toSet(), extra = null)
    }
}
