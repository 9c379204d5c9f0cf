/*
 * Serializable event type, summary and subject, private so usable only within this file.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
private data class JournalEventWithSubjectBody(
    val eventType: String,
    val summary: String,
    val subject: String,
)
