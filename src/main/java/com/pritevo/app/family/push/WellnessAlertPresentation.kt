/*
 * Immutable data class holding a wellness alert's title, body text and key string, compared by
 * value.
 */
package com.pritevo.app.family.push

data class WellnessAlertPresentation(
    val title: String,
    val body: String,
    val key: String,
)
