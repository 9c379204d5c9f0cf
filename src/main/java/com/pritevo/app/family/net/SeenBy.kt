/*
 * Serializable member record with name and timestamp at; relationship becomes null when absent.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class SeenBy(
    val memberId: String,
    val memberName: String,
    val relationship: String? = null,
    val at: Long,
)
