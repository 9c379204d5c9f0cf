package com.pritevo.app.memory

/**
 * Beslist welke dagboekberichten de AI verder mag uitvragen.
 *
 * NIET follow-up-waardig:
 *  - source gelijk aan proactive_check.
 *  - eventType proactive_check_response.
 *  - eventType in OWN_CHECK_TYPES (meal_check, hydration_check, sleep_check).
 *  - eventType vraag_uitkomst.
 */
object JournalFollowUpSource {

    private val OWN_CHECK_TYPES = setOf("meal_check", "hydration_check", "sleep_check")

    private const val OWN_CHECK_SOURCE         = "proactive_check"
    private const val OWN_CHECK_RESPONSE_TYPE  = "proactive_check_response"
    private const val QUESTION_OUTCOME_TYPE     = "vraag_uitkomst"

    /**
     * Any event whose source is proactive_check is excluded whatever its eventType. All
     * comparisons are exact and case-sensitive, so other spellings count as worth following up.
     */
    fun isWorthFollowingUp(source: String, eventType: String): Boolean =
        source    != OWN_CHECK_SOURCE &&
        eventType != OWN_CHECK_RESPONSE_TYPE &&
        eventType != QUESTION_OUTCOME_TYPE &&
        eventType !in OWN_CHECK_TYPES
}
