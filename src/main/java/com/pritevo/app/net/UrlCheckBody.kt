/*
 * Serializable request body carrying the list of prefix strings to check.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UrlCheckBody(val prefixes: List<String>)
