package com.pritevo.app.memory

/**
 * A set of tombstoned source keys.
 */
interface TombstoneStore {
    fun add(key: String)
    /** Drop every entry. */
    fun clear()
    operator fun contains(key: String): Boolean
}
