/*
 * Serializable body that carries a granted-or-withheld health consent, with its source and
 * version.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthConsentBody(
    val granted: Boolean,
    val source: String,
    val version: String,
)
