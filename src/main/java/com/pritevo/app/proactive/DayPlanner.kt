package com.pritevo.app.proactive

/** Einde van het ochtend-vangnet (minuut na middernacht = 12:00). */
const val MORNING_WINDOW_END_MINUTE = 12 * 60

/**
 * Pure beslissing: moet er een fallback-dagplan worden ingepland?
 * @param plannedToday of er vandaag al een plan bekend is
 * @param morningFlowSettledToday of de morning-flow vandaag al afgehandeld is
 * @param nowMinuteOfDay huidige tijd in minuten sinds middernacht
 */
fun needsFallbackPlan(
    plannedToday: Boolean,
    morningFlowSettledToday: Boolean,
    nowMinuteOfDay: Int,
): Boolean {
    // An existing plan always wins. Otherwise a fallback is needed once the morning flow has
    // settled or from 720 (12:00) on, so 719 alone gives false.
    if (plannedToday) return false
    return morningFlowSettledToday || nowMinuteOfDay >= MORNING_WINDOW_END_MINUTE
}
