package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** Response wrapper holding an optional SOS location. */
@Serializable
data class SosLocationResponse(val location: SosLocation? = null)
