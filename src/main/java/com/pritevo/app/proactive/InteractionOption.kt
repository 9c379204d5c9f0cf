/*
 * Serializable option pairing a label and action, with parameters null unless given.
 */
package com.pritevo.app.proactive

import kotlinx.serialization.Serializable

@Serializable
data class InteractionOption(
    val id: String,
    val label: String,
    val action: String,
    val parameters: Map<String, String>? = null,
)
