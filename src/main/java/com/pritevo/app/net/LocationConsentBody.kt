/*
 * Serializable request body carrying only whether location consent was granted.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class LocationConsentBody(val granted: Boolean)
