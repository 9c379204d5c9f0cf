/*
 * Serializable record of one support ticket, whose timestamps stay plain strings rather than
 * parsed dates.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

/**
 * Description, updatedAt and resolvedAt default to null when the payload omits them.
 */
@Serializable
data class TicketDetail(
    val id: String,
    val ref: String,
    val category: String,
    val status: String,
    val subject: String,
    val description: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,
    val resolvedAt: String? = null,
)
