/*
 * Defines a serializable request payload in which only category and channel must be supplied.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Sender details and severity default to null, and senderKnown defaults to false.
 */
@Serializable
data class CreateRequestBody(
    val category: String,
    val channel: String,
    val senderName: String? = null,
    val senderPhone: String? = null,
    val severity: String? = null,
    val senderKnown: Boolean = false,
)
