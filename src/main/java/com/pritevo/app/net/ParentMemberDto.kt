package com.pritevo.app.net

import kotlinx.serialization.Serializable

/** A parent member, identified by its id. */
@Serializable
data class ParentMemberDto(val id: String)
