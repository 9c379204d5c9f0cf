package com.pritevo.app.proactive

/**
 * Bepaalt of een passieve presence-luisterpoging mag plaatsvinden.
 *
 * Pure logica, zodat de drempel zonder Android-stack getest kan worden.
 */
object PresenceListenGate {
    /** Minimale minuten sinds de laatste activiteit voordat geluisterd mag worden. */
    private const val THRESHOLD_MINUTES = 240

    /** True wanneer luisteren aan staat en de laatste activiteit minstens
     * [THRESHOLD_MINUTES] minuten geleden was. */
    fun shouldAttemptPresenceListen(
        enabled: Boolean,
        minutesSinceLastActivity: Int
    ): Boolean = enabled && minutesSinceLastActivity >= THRESHOLD_MINUTES
}
