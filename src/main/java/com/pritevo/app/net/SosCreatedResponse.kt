/*
 * Holds the decoded reply to creating an SOS request; a missing request key leaves request null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SosCreatedResponse(
    val request: SosRequestRef? = null
)
