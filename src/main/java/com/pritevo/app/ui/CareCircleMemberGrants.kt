/*
 * Holds one member's grant switches and latest access times, keyed by domain.
 */
package com.pritevo.app.ui

data class CareCircleMemberGrants(
    val memberId: String,
    val memberName: String,
    val grants: Map<String, Boolean>,
    val lastAccessed: Map<String, Long?>,
)
