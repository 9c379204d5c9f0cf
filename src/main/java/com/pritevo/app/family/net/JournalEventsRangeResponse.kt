/*
 * Journal days between start and end strings; each absent field defaults to empty.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class JournalEventsRangeResponse(
    val days: List<JournalDay> = emptyList(),
    val start: String = "",
    val end: String = ""
)
