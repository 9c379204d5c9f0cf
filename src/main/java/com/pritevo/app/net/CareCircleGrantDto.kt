/*
 * Serializable record of one grant; none of its three string fields has a default, so decoding
 * needs each one present.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CareCircleGrantDto(
  val granteeMemberId: String,
  val domain: String,
  val status: String,
)
