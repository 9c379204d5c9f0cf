/*
 * Holds one recipient as an id, a name and a relationship that may be null.
 */
package com.pritevo.app.ui

data class Recipient(
    val id: String,
    val name: String,
    val relationship: String?
)
