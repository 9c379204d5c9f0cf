/*
 * Serializable request body pairing a grantee member and domain with an active flag.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable data class SetCareCircleGrantBody(val granteeMemberId: String, val domain: String, val active: Boolean)
