/*
 * Serializable ticket record; all four fields are non-null strings without defaults, so decoding
 * fails if any is absent.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class CreatedTicket(
    val id: String,
    val ref: String,
    val status: String,
    val createdAt: String,
)
