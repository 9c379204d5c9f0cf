package com.pritevo.app.support

import kotlinx.serialization.Serializable

/** A support ticket. */
@Serializable
data class SupportTicket(
    val id: String,
    val ref: String,
    val category: String,
    val status: String,
    val subject: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val resolvedAt: String? = null,
)
