/*
 * Serializable request body whose scope id list defaults to null rather than to an empty list.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CaregiverCodeBody(
    val scopeIds: List<String>? = null,
)
