/*
 * Wraps a JSON object under a single data key for serialization.
 */
package com.pritevo.app.family.profile

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PutProfileBody(val data: JsonObject)
