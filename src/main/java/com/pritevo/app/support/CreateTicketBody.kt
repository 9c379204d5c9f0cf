/*
 * Serializable ticket-creation payload: category and subject are required, while description and
 * appVersion default to null.
 */
package com.pritevo.app.support

import kotlinx.serialization.Serializable

@Serializable
data class CreateTicketBody(
    val category: String,
    val subject: String,
    val description: String? = null,
    val appVersion: String? = null,
)
