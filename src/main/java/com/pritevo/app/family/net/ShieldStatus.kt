/*
 * Serializable shield state; looksBlind compares lastSeenAt with a given or current millisecond
 * clock.
 */
package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * 盾の状態。
 */
@Serializable
data class ShieldStatus(
    val active: Boolean = false,
    val channels: List<String> = emptyList(),
    val updatedAt: Long = 0,
    val lastSeenAt: Long? = null,                // ms
) {
    /** lastSeenAt から24時間を超えていれば true。lastSeenAt が null のときは false。 */
    fun looksBlind(nowMs: Long = System.currentTimeMillis()): Boolean {
        val seen = lastSeenAt ?: return false
        // The threshold is 86,400,000 ms; a lastSeenAt exactly one day ago still gives false, as
        // the comparison is strict.
        return nowMs - seen > 24 * 60 * 60 * 1000
    }
}
