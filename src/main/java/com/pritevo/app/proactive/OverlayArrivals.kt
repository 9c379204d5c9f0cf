package com.pritevo.app.proactive

/**
 * Beslist hoe een binnenkomend voorstel zich verhoudt tot wat al op het scherm staat.
 */
object OverlayArrivals {
    /**
     * Vergelijkt de zichtbare bronnen met de binnenkomende.
     */
    fun decide(current: List<TriggerSourceType>, incoming: List<TriggerSourceType>): OverlayArrival =
        when {
            // Order matters: an alarm already on screen is checked before an incoming alarm, so a
            // second alarm is ignored rather than replacing it.
            incoming.isEmpty() -> OverlayArrival.IGNORE
            // Een al spelend alarm wordt niet onderbroken.
            current.any { it.usesAlarmAudio } -> OverlayArrival.IGNORE
            // Een binnenkomend alarm vervangt de huidige overlay.
            incoming.any { it.usesAlarmAudio } -> OverlayArrival.REPLACE
            else -> OverlayArrival.MERGE
        }
}
