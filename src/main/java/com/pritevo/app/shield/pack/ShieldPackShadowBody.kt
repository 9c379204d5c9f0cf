/*
 * Serializable payload that groups shadow events under a pack version string and an integer
 * version.
 */
package com.pritevo.app.shield.pack

import kotlinx.serialization.Serializable

@Serializable
class ShieldPackShadowBody(
    val packVersion: String,
    val version: Int,
    val events: List<ShieldPackShadowEvent>,
)
