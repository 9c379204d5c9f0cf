/*
 * Serializable pair of from and until strings, each empty when not supplied.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class JournalRest(
    val from: String = "",
    val until: String = ""
)
