/*
 * Carries one advice item decoded with kotlinx.serialization.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails without adviceId, weekStart or text; other fields take their defaults.
 */
@Serializable
data class SpokenAdvice(
    val adviceId: String,
    val weekStart: String,
    val text: String,
    val neverSay: List<String> = emptyList(),
    val acceptReminderText: String? = null,
    val acceptNotifies: Boolean = false,
    val why: String? = null,
    val formal: Boolean = false,
)
