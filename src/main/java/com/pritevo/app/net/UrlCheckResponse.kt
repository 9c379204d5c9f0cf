/*
 * Holds the list of matched strings decoded from a serialized response.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UrlCheckResponse(val matches: List<String>)
