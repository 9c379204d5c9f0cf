/*
 * Serializable body that pairs a member id with a decision, both sent as plain strings.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class RespondBody(val memberId: String, val decision: String)
