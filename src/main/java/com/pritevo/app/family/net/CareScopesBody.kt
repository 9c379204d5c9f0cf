/*
 * Serializable wire type; the property name scopeIds is its serialized key.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CareScopesBody(
    val scopeIds: List<String>,
)
