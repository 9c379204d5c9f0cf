/*
 * Serializable pair of flags, each false when missing from decoded input.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class CrisisEpisodeReport(val familyNotified: Boolean = false, val announce: Boolean = false)
