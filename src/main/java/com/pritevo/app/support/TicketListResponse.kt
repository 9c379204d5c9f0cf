/*
 * Wraps support tickets for serialization; an absent tickets field decodes as an empty list.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class TicketListResponse(
    val tickets: List<SupportTicket> = emptyList(),
)
