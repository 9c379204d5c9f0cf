package com.pritevo.app.memory

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's durable memory-retrieval consent. Persisted in its own SharedPreferences, with a
 * synchronous [current] cache (warmed by [init], kept fresh by [set]). The decision logic
 * ([shownAsOn], [newRowRetrievalEnabled]) is pure so the UI label and the gate can't disagree.
 */
object MemoryConsent {

    /** Three-state choice: not yet set / explicitly on / explicitly off. */
    enum class Choice { UNSET, ON, OFF }

    /** Whether the choice is shown as on; only an explicit OFF reads as off. */
    fun shownAsOn(choice: Choice): Boolean = choice != Choice.OFF

    /** Whether retrieval is enabled for new rows; disabled ONLY by an explicit OFF. */
    fun newRowRetrievalEnabled(choice: Choice): Boolean = choice != Choice.OFF

    /** Cached choice; warmed by [init], updated by [set], read synchronously by [current]. */
    @Volatile
    private var cached: Choice = Choice.UNSET

    /** The in-memory choice, readable synchronously. */
    fun current(): Choice = cached

    fun storage(context: Context): Storage = PrefsStorage(context)

    /** Read the persisted choice once into the cache. */
    fun init(context: Context) {
        cached = storage(context).choice()
    }

    /** Persist a new choice and refresh the cache. */
    fun set(storage: Storage, choice: Choice) {
        storage.setChoice(choice)
        // Cache updates only after persisting, so a throwing setChoice leaves the old value.
        cached = choice
    }

    /**
     * Run the one-time default-on migration. If the choice is still UNSET, active retrieval is enabled
     * in the DAO. The migration is then marked done. Returns true if retrieval was enabled by this call,
     * false otherwise (including when the migration already ran).
     */
    suspend fun runDefaultOnMigration(storage: Storage, dao: CanonicalMemoryDao): Boolean {
        if (storage.migrationDone()) return false
        val wasUnset = storage.choice() == Choice.UNSET
        if (wasUnset) dao.setActiveRetrievalEnabled(true)
        // Marked done whatever the choice was, so an explicit ON or OFF set before this call means
        // the DAO is never touched by the migration. If the process dies before this line, the
        // next call repeats it.
        storage.markMigrationDone()
        return wasUnset
    }

    /** Persistence seam for the choice and the migration marker. */
    interface Storage {
        fun choice(): Choice
        fun setChoice(choice: Choice)
        fun migrationDone(): Boolean
        fun markMigrationDone()
    }

    private class PrefsStorage(context: Context) : Storage {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences("memory_consent", Context.MODE_PRIVATE)
        // An unknown stored value falls back to UNSET.
        override fun choice(): Choice =
            runCatching { Choice.valueOf(prefs.getString(KEY_CHOICE, null) ?: Choice.UNSET.name) }
                .getOrDefault(Choice.UNSET)
        override fun setChoice(choice: Choice) {
            // apply() writes asynchronously. A read through the same prefs still sees the new
            // value at once.
            prefs.edit().putString(KEY_CHOICE, choice.name).apply()
        }
        override fun migrationDone(): Boolean = prefs.getBoolean(KEY_MIGRATION_DONE, false)
        override fun markMigrationDone() {
            prefs.edit().putBoolean(KEY_MIGRATION_DONE, true).apply()
        }
    }

    /**
     * Stores Choice.name, so renaming an enum constant makes saved values read back as UNSET.
     */
    private const val KEY_CHOICE = "choice"
    /**
     * Changing this key would make the migration run again on existing installs.
     */
    private const val KEY_MIGRATION_DONE = "default_on_migration_v1"
}
