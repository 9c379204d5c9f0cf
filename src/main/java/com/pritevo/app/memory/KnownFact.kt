/*
 * Serializable pair of an id and its fact text.
 */
package com.pritevo.app.memory

import kotlinx.serialization.Serializable

@Serializable
data class KnownFact(val id: String, val text: String)
