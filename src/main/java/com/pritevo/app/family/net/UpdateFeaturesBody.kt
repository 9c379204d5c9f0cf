package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/** All fields nullable — only non-null ones are sent unless defaults are encoded. */
@Serializable
data class UpdateFeaturesBody(
    val wellnessCheck: Boolean? = null,
    val groceryEnabled: Boolean? = null,
    val panicSignal: Boolean? = null,
)
