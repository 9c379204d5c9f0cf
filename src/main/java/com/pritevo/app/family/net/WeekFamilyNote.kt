/*
 * Serializable note with date, time, author and text; each missing field decodes as an empty
 * string.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class WeekFamilyNote(
    val date: String = "",
    val time: String = "",
    val author: String = "",
    val text: String = "",
)
