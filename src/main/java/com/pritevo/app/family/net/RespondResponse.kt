/*
 * Serializable wrapper that carries exactly one BridgeRequest in its request property.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class RespondResponse(val request: BridgeRequest)
