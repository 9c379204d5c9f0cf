/*
 * Serializable wrapper whose single required ticket field holds a CreatedTicket.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable data class CreateTicketResponse(val ticket: CreatedTicket)
