/*
 * Serializable payload whose single field is a string id.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateJournalEventResponse(val id: String)
