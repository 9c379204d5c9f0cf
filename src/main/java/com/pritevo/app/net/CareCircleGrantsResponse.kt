/*
 * Serializable wrapper for grant records; a missing grants field decodes as an empty list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CareCircleGrantsResponse(
  val grants: List<CareCircleGrantDto> = emptyList(),
)
