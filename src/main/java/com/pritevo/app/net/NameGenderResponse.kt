package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * A response without a "gender" field decodes as "unknown" instead of failing.
 */
@Serializable
data class NameGenderResponse(val gender: String = "unknown")
