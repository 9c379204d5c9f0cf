/*
 * Holds one host's display data; member, scope and voiceprint stay null unless a caller supplies
 * them.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.ShieldStatus

data class HostCard(
    val key: String,
    val name: String,
    val shieldStatus: ShieldStatus,
    val isFirst: Boolean,
    val memberId: String? = null,
    val scopeId: String? = null,
    val voiceprint: String? = null,
)
