package com.pritevo.app.shield.rules

import kotlinx.serialization.Serializable

/**
 * Serializable word lists used by the scam rules. Every list is optional and defaults to empty.
 */
@Serializable
data class RuleLists(
    val otpWords: List<String> = emptyList(),
    val otpSafeWarnings: List<String> = emptyList(),
    val otpMoneyDisqualifiers: List<String> = emptyList(),
    val otpDisqualifiers: List<String> = emptyList(),
    val urgency: List<String> = emptyList(),
    val money: List<String> = emptyList(),
    val valuables: List<String> = emptyList(),
    val valuablesRequestMarkers: List<String> = emptyList(),
    val moneyAskMarkers: List<String> = emptyList(),
    val readerAskMarkers: List<String> = emptyList(),
    val strongUrgency: List<String> = emptyList(),
    val clearMoneyAskMarkers: List<String> = emptyList(),
    val clearMoneyAskPatterns: List<String> = emptyList(),
    val ambiguousMoney: List<String> = emptyList(),
    val moneyRequestMarkers: List<String> = emptyList(),
    val identity: List<String> = emptyList(),
    val identityClaimMarkers: List<String> = emptyList(),
    val isolation: List<String> = emptyList(),
    val romance: List<String> = emptyList(),
    val techSupport: List<String> = emptyList(),
)
