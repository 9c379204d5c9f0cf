/*
 * Serializable payload carrying a single required message string.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable data class SosBody(
		val message: String,
		)
