/*
 * Decodes a topic, reason and optional time; absent fields take their defaults, time becoming
 * null.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class UnknownDetail(
    val topic: String = "",
    val reason: String = "",
    val time: String? = null,
)
