/*
 * Serializable response to a profile update; its ok flag defaults to true when the field is
 * absent.
 */
package com.pritevo.app.family.profile

import kotlinx.serialization.Serializable

@Serializable
data class PutProfileResponse(val ok: Boolean = true)
