package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** Response to a personalization check */
@Serializable
private data class PersonalizeCheckResponse(val phrase: String)
