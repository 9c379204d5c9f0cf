package com.pritevo.app.proactive

import java.time.ZoneId

/**
 * Pure policy: wachten op een vrije telefoon.
 *
 * Sommige signalen mogen wachten tot de gebruiker even vrij is. MAAR:
 * - Medicatie en afspraken wachten NOOIT.
 * - Wachten is enkel zinvol als het signaal nog actueel is: elke soort heeft een
 *   wachtvenster, daarna vervalt het.
 */
object DeferUntilFree {

    /** Default wachtvenster voor soorten zonder eigen venster. */
    const val DEFAULT_WAIT_WINDOW_MS = 3 * 60 * 60 * 1000L

    /** Minimale stilte tussen twee geleverde proactieve berichten. */
    const val MIN_GAP_BETWEEN_DELIVERIES_MS = 10 * 60 * 1000L

    /**
     * Puur-tijdsbezwaar tegen een levering: te kort na de vorige.
     * [lastDeliveryAt] null = nooit eerder geleverd.
     */
    fun isTooSoonAfterPrevious(lastDeliveryAt: Long?, now: Long): Boolean =
        lastDeliveryAt != null && now - lastDeliveryAt < MIN_GAP_BETWEEN_DELIVERIES_MS

    /**
     * Medication and appointments are delivered regardless of phone or chat state.
     */
    private val NEVER_WAITS = setOf(TriggerSourceType.MEDICATION, TriggerSourceType.APPOINTMENT)

    /**
     * Types missing here use DEFAULT_WAIT_WINDOW_MS (3 h) through waitWindowMs.
     */
    private val WAIT_WINDOW_MS = mapOf(
        TriggerSourceType.MEAL_CHECK to 3 * 60 * 60 * 1000L,
        TriggerSourceType.HYDRATION_PATTERN_CHECK to 3 * 60 * 60 * 1000L,
        TriggerSourceType.SLEEP_CHECK to 2 * 60 * 60 * 1000L,
        TriggerSourceType.HOMECOMING_CHECK to 4 * 60 * 60 * 1000L
    )

    fun mayWaitForFreePhone(sourceType: TriggerSourceType): Boolean = sourceType !in NEVER_WAITS

    fun waitWindowMs(sourceType: TriggerSourceType): Long =
        WAIT_WINDOW_MS[sourceType] ?: DEFAULT_WAIT_WINDOW_MS

    /**
     * Moet dit signaal nu wachten? Alleen als het wachten toegelaten is, de telefoon
     * niet vrij is en de chat niet open staat.
     */
    fun shouldWait(sourceType: TriggerSourceType, idleOrLocked: Boolean, chatVisible: Boolean): Boolean =
        mayWaitForFreePhone(sourceType) && !idleOrLocked && !chatVisible

    /**
     * Het vervaltijdstip van een signaal. Voor de ochtendcheck is dat het einde
     * van het ochtendvenster, voor andere soorten het wachtvenster na [scheduledAt].
     */
    fun expiresAt(
        sourceType: TriggerSourceType,
        scheduledAt: Long,
        sourceReferenceId: String? = null,
        zone: ZoneId = ZoneId.systemDefault()
    ): Long =
        if (sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN) {
            // The morning check expires at the end of its morning window, not at scheduledAt plus
            // a window.
            MorningCheckGuard.windowEndAt(sourceReferenceId, scheduledAt, zone)
        } else {
            // For example, a SLEEP_CHECK scheduled at 1_000_000 expires at 1_000_000 + 7_200_000 =
            // 8_200_000.
            scheduledAt + waitWindowMs(sourceType)
        }
}
