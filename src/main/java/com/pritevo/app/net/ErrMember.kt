/*
 * Serializable member entry in an error payload; an absent id or name decodes as an empty string.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ErrMember(val id: String = "", val name: String = "")
