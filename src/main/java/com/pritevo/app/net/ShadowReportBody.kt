/*
 * Serializable record holding a bundle version, the active and shadow band names, and a channel.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ShadowReportBody(
    val bundleVersion: Int,
    val activeBand: String,
    val shadowBand: String,
    val channel: String,
)
