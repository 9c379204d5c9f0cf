/*
 * Serializable payload in which active and channels are required, while the four nullable fields
 * default to null when absent from the input.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ShieldStatusBody(
		val active: Boolean,
		val channels: List<String>,
		val lastSeenAt: Long? = null,
		val protections: Map<String, String>? = null,
		val offCause: Map<String, String>? = null,
		val checkedAt: Long? = null,
		)
