package com.pritevo.app.shield.rules

import kotlinx.serialization.Serializable

/** A brand token with its domains; domains default to an empty list. */
@Serializable
data class Brand(val token: String, val domains: List<String> = emptyList())
