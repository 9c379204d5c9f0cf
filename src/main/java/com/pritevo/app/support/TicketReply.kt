/*
 * Holds one serializable reply; only authorName may be absent when decoding, and then becomes
 * null.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class TicketReply(
    val id: String,
    val from: String,
    val authorName: String? = null,
    val note: String,
    val at: String,
)
