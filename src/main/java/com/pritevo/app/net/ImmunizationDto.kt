package com.pritevo.app.net

import kotlinx.serialization.Serializable

// Every field is a primitive/List so kotlinx.serialization needs no custom serializer.

@Serializable
data class ImmunizationDto(
    val id: String,
    val category: String,
    val centroid: List<Float>,
    val radius: Float,
    val locale: String,
    val issuedAt: Long,
)
