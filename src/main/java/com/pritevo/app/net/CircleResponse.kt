/*
 * Wraps circle members; a missing members field decodes to an empty list.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CircleResponse(val members: List<CircleMemberDto> = emptyList())
