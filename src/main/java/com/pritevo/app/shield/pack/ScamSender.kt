/*
 * Holds a sender's display name, handles, VIP flag and recent reply count.
 */
package com.pritevo.app.shield.pack

class ScamSender(
    val displayName: String,
    val handles: List<String>,
    val isVip: Boolean,
    val repliesByMeLast90d: Int,
)
