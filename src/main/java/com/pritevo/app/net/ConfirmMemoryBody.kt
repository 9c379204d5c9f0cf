/*
 * Serializable body holding a single required userId; input without it fails to decode.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmMemoryBody(val userId: String)
