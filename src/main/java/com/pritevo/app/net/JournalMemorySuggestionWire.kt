/*
 * Holds four required strings that kotlinx.serialization encodes and decodes together.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Backticks let the keyword object serve as a serialized field name.
 */
@Serializable
data class JournalMemorySuggestionWire(
  val type: String,
  val predicate: String,
  val `object`: String,
  val stability: String,
)
