/*
 * Serializable crisis episode record: id, start time and phase are required, while end time,
 * outcome, kind and priority default to null.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CrisisEpisodeBody(
    val episodeId: String, val startedAt: Long, val phase: String,
    val endedAt: Long? = null, val outcome: String? = null,
    val kind: String? = null, val priority: String? = null,
)
