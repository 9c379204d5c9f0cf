/*
 * Serializable body carrying one timezone string.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HostTimezoneBody(val timezone: String)
