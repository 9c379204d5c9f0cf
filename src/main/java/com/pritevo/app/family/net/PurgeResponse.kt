/*
 * Serializable purge reply; absent keys decode as ok and not already purged.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class PurgeResponse(
    val ok: Boolean = true,
    val alreadyPurged: Boolean = false
)
