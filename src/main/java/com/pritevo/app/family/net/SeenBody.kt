/*
 * Serializable body with one required field, the member identifier memberId.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class SeenBody(
    val memberId: String,
)
