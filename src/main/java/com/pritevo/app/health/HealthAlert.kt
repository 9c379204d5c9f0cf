/*
 * Holds one health alert's text fields; only suggestedAction may be null.
 */
package com.pritevo.app.health

data class HealthAlert(
    val type: String,
    val message: String,
    val severity: String,
    val suggestedAction: String?,
)
