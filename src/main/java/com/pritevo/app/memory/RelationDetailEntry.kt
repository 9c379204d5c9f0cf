/*
 * Holds a name, its relation label and a summary as a value that kotlinx.serialization can encode.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class RelationDetailEntry(
    val name: String,
    val relation: String,
    val summary: String
)
