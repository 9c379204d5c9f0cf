/*
 * Persists cleanup progress in one preferences file: a done flag, sets of classified and
 * short-classified ids, a cutoff time set once, and per-id miss counters. Every write uses
 * commit(), so it is on disk when the call returns. The read-modify-write methods are synchronized
 * on the instance, while the cutoff uses a lock shared by all instances.
 */
package com.pritevo.app.memory

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed [CleanupState]. */
internal class PrefsCleanupState(context: Context) : CleanupState {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("memory_cleanup_v1", Context.MODE_PRIVATE)

    override val isDone: Boolean
        get() = prefs.getBoolean(DONE, false)

    @Synchronized
    override fun markDone() {
        // Marking done also removes the miss counters, in the same commit.
        prefs.edit().putBoolean(DONE, true).remove(MISSES).commit()
    }

    override fun classified(): Set<String> =
        prefs.getStringSet(CLASSIFIED, emptySet())?.toSet() ?: emptySet()

    override fun classifiedShort(): Set<String> =
        prefs.getStringSet(SHORT, emptySet())?.toSet() ?: emptySet()

    @Synchronized
    override fun record(classified: Collection<String>, short: Collection<String>) {
        // Serialized, and commit() rather than apply() so the write is durable before returning.
        prefs.edit()
            .putStringSet(CLASSIFIED, this.classified() + classified)
            .putStringSet(SHORT, classifiedShort() + short)
            .commit()
    }

    override fun cutoff(): Long? =
        if (prefs.contains(CUTOFF)) prefs.getLong(CUTOFF, 0L) else null

    override fun setCutoffIfUnset(now: Long): Long = synchronized(lock) {
        // Check-then-write under a lock so a second `now` is never published.
        // contains(), not ==0, so a genuine epoch-0 (1970) cutoff is never rewritten.
        cutoff() ?: run {
            prefs.edit().putLong(CUTOFF, now).commit()
            now
        }
    }

    override fun misses(): Map<String, Int> =
        prefs.getStringSet(MISSES, emptySet())
            ?.mapNotNull { entry ->
                val idx = entry.lastIndexOf('=')
                // Entries have the form "id=count", split at the last '=' so ids may contain '='.
                // For example, "a=b=3" gives id "a=b" with count 3, while "=3" (idx 0), entries
                // without '=' and non-numeric counts are all dropped.
                val count = entry.substring(idx + 1).toIntOrNull() ?: return@mapNotNull null
                if (idx <= 0) null else entry.substring(0, idx) to count
            }
            ?.toMap()
            ?: emptyMap()

    @Synchronized
    override fun recordMisses(ids: Collection<String>) {
        val current = misses().toMutableMap()
        // Each occurrence adds one, so an id repeated in a single call is counted twice.
        ids.forEach { id -> current[id] = (current[id] ?: 0) + 1 }
        prefs.edit()
            .putStringSet(MISSES, current.entries.map { "${it.key}=${it.value}" }.toSet())
            .commit()
    }

    private companion object {
        const val DONE = "memory_cleanup_v1_done"
        const val CLASSIFIED = "classified_ids"
        const val SHORT = "classified_short_ids"
        const val CUTOFF = "cutoff_millis"
        const val MISSES = "miss_counts"
        val lock = Any()
    }
}
