/*
 * Serializable data holding an optional name and relationship, each null by default.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberBody(
    val name: String? = null,
    val relationship: String? = null,
)
