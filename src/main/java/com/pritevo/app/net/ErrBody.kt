/*
 * Serializable error payload; an absent error or members field decodes as an empty string or list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ErrBody(
    val error: String = "",
    val members: List<ErrMember> = emptyList(),
)
