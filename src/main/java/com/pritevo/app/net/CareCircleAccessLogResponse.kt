/*
 * Serializable wrapper for care circle access entries; an absent entries field decodes as an empty
 * list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CareCircleAccessLogResponse(
  val entries: List<CareCircleAccessEntryDto> = emptyList(),
)
