/*
 * Keeps tombstone keys in a concurrent set; adding a key twice keeps one entry, and clear removes
 * all keys.
 */
package com.pritevo.app.memory

import java.util.concurrent.ConcurrentHashMap

/** In-memory [TombstoneStore]. */
class InMemoryTombstoneStore : TombstoneStore {
    private val keys = ConcurrentHashMap.newKeySet<String>()

    override fun contains(key: String): Boolean = key in keys
    override fun add(key: String) {
        keys.add(key)
    }

    override fun clear() {
        keys.clear()
    }
}
