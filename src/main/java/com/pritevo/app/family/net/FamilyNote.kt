package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * Family note.
 */
@Serializable
data class FamilyNote(
    val time: String = "",
    val author: String = "",
    val text: String = ""
)
