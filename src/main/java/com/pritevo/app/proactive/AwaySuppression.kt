package com.pritevo.app.proactive

/**
 * Bepaalt wat er met een proactieve trigger gebeurt terwijl de gebruiker van
 * huis is of thuis buiten het thuisnetwerk zit.
 *
 *  - [SUPPRESSED_WHILE_AWAY]: buitenshuis vervallen deze; thuis maar buiten het
 *    thuisnetwerk worden ze aangehouden (zie [reaskDecision]).
 *  - [DELIVERED_WHILE_AWAY]: deze worden ook buitenshuis afgeleverd.
 */
object AwaySuppression {

    const val HOLD_MILLIS = 15 * 60_000L

    /** Bronnen die buitenshuis niet afgeleverd worden. */
    val SUPPRESSED_WHILE_AWAY: Set<TriggerSourceType> = setOf(
        TriggerSourceType.MEAL_CHECK,
        TriggerSourceType.MEAL_PREP,
        TriggerSourceType.HYDRATION_CHECK,
        TriggerSourceType.HYDRATION_PATTERN_CHECK,
        TriggerSourceType.SLEEP_CHECK,
        TriggerSourceType.MORNING_WELLNESS_CHECKIN,
        TriggerSourceType.ACTIVITY_SUGGESTION,
        TriggerSourceType.JOURNAL_PATTERN,
        TriggerSourceType.JOURNAL_FOLLOWUP,
        TriggerSourceType.DAY_START,
        TriggerSourceType.GOODNIGHT,
        TriggerSourceType.ADVICE,
        TriggerSourceType.COMMITMENT_FOLLOW_UP,
        TriggerSourceType.COMFORT_OFFER,
        TriggerSourceType.FAMILY_MESSAGE,
        TriggerSourceType.WELLBEING_CHECKIN,
        TriggerSourceType.HOMECOMING_CHECK,
    )

    /** Bronnen die buitenshuis WÉL afgeleverd worden. */
    val DELIVERED_WHILE_AWAY: Set<TriggerSourceType> = setOf(
        TriggerSourceType.MEDICATION,
        TriggerSourceType.GENERIC_ALARM,
        TriggerSourceType.MORNING_WAKE,
        TriggerSourceType.APPOINTMENT,
        TriggerSourceType.SCAM_CALL_FOLLOWUP,
    )

    /**
     * True als [sourceType] niet afgeleverd moet worden: alleen voor
     * [SUPPRESSED_WHILE_AWAY] terwijl de gebruiker van huis is.
     */
    fun shouldSuppress(sourceType: TriggerSourceType, awayFromHome: Boolean): Boolean =
        awayFromHome && sourceType in SUPPRESSED_WHILE_AWAY

    /**
     * True als [sourceType] aangehouden moet worden: de gebruiker is niet van
     * huis, maar zit buiten het thuisnetwerk, en de bron hoort bij
     * [SUPPRESSED_WHILE_AWAY].
     */
    fun shouldHold(sourceType: TriggerSourceType, awayFromHome: Boolean, offHomeNetwork: Boolean): Boolean =
        !awayFromHome && offHomeNetwork && sourceType in SUPPRESSED_WHILE_AWAY

    /** Uitkomst van [reaskDecision]: afleveren, laten vallen of aanhouden. */
    enum class Reask { PROCEED, DROP, HOLD }

    /**
     * Beslist over een trigger:
     *
     * - [Reask.DROP] — [shouldSuppress] geldt.
     * - [Reask.PROCEED] — er hoeft niet aangehouden te worden, of het aanhouden
     *   is volgens [MorningCheckGuard.holdCapped] al lang genoeg gebeurd.
     * - [Reask.HOLD] — anders, zolang [shouldHold] geldt.
     */
    fun reaskDecision(
        sourceType: TriggerSourceType,
        awayFromHome: Boolean,
        offHomeNetwork: Boolean,
        heldSince: Long? = null,
        now: Long = System.currentTimeMillis(),
    ): Reask = when {
        // This is checked first, so away from home a suppressed source is dropped whatever the
        // network state. Sources outside SUPPRESSED_WHILE_AWAY never reach DROP or HOLD, so
        // DELIVERED_WHILE_AWAY is not consulted here.
        shouldSuppress(sourceType, awayFromHome) -> Reask.DROP
        // At home on the home network, or for any source not in the suppressed set, the trigger
        // goes ahead.
        !shouldHold(sourceType, awayFromHome, offHomeNetwork) -> Reask.PROCEED
        // This is only reached while a hold applies. heldSince may still be null here and is
        // passed to holdCapped unchanged.
        MorningCheckGuard.holdCapped(sourceType, heldSince, now) -> Reask.PROCEED
        else -> Reask.HOLD
    }
}
