/*
 * One serializable conversation entry: a role string paired with its text.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class GuidedTurnMessage(
    val role: String,
    val text: String,
)
