package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** Response to a personalization check */
@Serializable
internal data class PersonalizeCheckResponse(val phrase: String)
