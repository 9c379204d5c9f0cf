/*
 * Serializable record of a code, a name and an optional relationship that defaults to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class RedeemHostBody(
    val code: String,
    val name: String,
    val relationship: String? = null,
)
