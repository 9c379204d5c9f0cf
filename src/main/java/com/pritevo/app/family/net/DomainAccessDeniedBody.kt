/*
 * Serializable private shape for an access-denied error, pairing an error message with the refused
 * domain.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

@Serializable
private data class DomainAccessDeniedBody(
    val error: String,
    val domain: String,
)
