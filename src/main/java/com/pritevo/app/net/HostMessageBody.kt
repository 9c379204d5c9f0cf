/*
 * Serializable payload of message text with a nullable medication id.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HostMessageBody(val message: String, val medicationId: Int?)
