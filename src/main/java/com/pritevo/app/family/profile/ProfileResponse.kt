/*
 * Holds a decoded reply as a list of profile sections.
 */
package com.pritevo.app.family.profile

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(val sections: List<ProfileSectionDto>)
