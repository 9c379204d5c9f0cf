/*
 * Keeps a set of tombstoned source keys in preferences, so it survives process restarts. add
 * copies the stored set, adds the key and writes it back. add and clear commit synchronously under
 * the instance lock.
 */
package com.pritevo.app.memory

import android.content.Context

/**
 * SharedPreferences-gebaseerde impl van [TombstoneStore].
 *
 * Bewaart een string-set van bron-sleutels (tombstones). Persisteert over proces-deaths heen.
 */
internal class PrefsTombstoneStore(context: Context) : TombstoneStore {

    private val prefs = context.applicationContext
        .getSharedPreferences("memory_source_tombstones", Context.MODE_PRIVATE)

    override fun contains(key: String): Boolean =
        prefs.getStringSet(KEY, emptySet())?.contains(key) == true

    @Synchronized
    override fun add(key: String) {
        // A new HashSet is written because the set returned by getStringSet must not be changed in
        // place.
        val next = HashSet(prefs.getStringSet(KEY, emptySet()).orEmpty()).apply { add(key) }
        prefs.edit().putStringSet(KEY, next).commit()
    }

    @Synchronized
    override fun clear() {
        prefs.edit().remove(KEY).commit()
    }

    private companion object { const val KEY = "keys" }
}
