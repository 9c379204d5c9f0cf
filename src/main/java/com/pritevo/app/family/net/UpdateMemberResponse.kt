/*
 * Serializable wrapper holding exactly one Member in its member property.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberResponse(val member: Member)
