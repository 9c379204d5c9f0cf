/*
 * Title, body and notification key for a push about a host being added or removed.
 */
package com.pritevo.app.family.push

data class HostChangePresentation(
    val title: String,
    val body: String,
    val key: String,
)
