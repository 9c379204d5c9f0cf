package com.pritevo.app.proactive

/**
 * De troost-ladder als zuivere functie van het startmoment en of er een
 * familie-opname is, zodat zij zonder klok of context te testen is.
 */
object ComfortLadder {

    /** Na vijf minuten het aanbod nog eens noemen. */
    private const val OFFER_AGAIN_AFTER = 5L * 60_000L

    /** Na tien minuten bellen aanbieden, alleen als er een familie-opname is. */
    private const val OFFER_CALL_AFTER = 10L * 60_000L

    /** Na vijftien minuten de familie melden. */
    private const val ALERT_AFTER = 15L * 60_000L

    /**
     * Steps are returned in ascending time. With startAt 0 they fall at 300000, 600000 and 900000
     * ms. Without a recording OFFER_CALL is left out.
     */
    fun rungsFor(hasFamilyRecording: Boolean, startAt: Long): List<ComfortStep> {
        val steps = mutableListOf<ComfortStep>()
        steps += ComfortStep(ComfortRung.OFFER_AGAIN, startAt + OFFER_AGAIN_AFTER)
        if (hasFamilyRecording) {
            steps += ComfortStep(ComfortRung.OFFER_CALL, startAt + OFFER_CALL_AFTER)
        }
        steps += ComfortStep(ComfortRung.ALERT_FAMILY, startAt + ALERT_AFTER)
        return steps
    }
}
