package com.pritevo.app.memory

import android.content.Context

object SourceTombstones {
    /**
     * Starts in memory; entries added before init are not carried over.
     */
    @Volatile var current: TombstoneStore = InMemoryTombstoneStore()
        private set
    fun init(context: Context) { current = PrefsTombstoneStore(context) }
    /** Drops every entry of the current store. */
    fun clearAll() { current.clear() }
}
