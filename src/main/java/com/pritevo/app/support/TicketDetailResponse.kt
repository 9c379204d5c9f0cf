/*
 * Pairs a ticket with its replies, which default to empty when absent.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class TicketDetailResponse(
    val ticket: TicketDetail,
    val replies: List<TicketReply> = emptyList(),
)
