package com.pritevo.app.proactive

import android.content.Context

/**
 * Marks when NAREA woke the device screen, so that screen-on can be told apart from the owner
 * turning it on herself.
 *
 * Timing, not a flag: while the woke marker is newer than the last user act, the screen is
 * considered NAREA's. Persisted in shared preferences, so process death between the mark and
 * the owner's unlock doesn't lose it.
 */
object NareaWokeScreen {
    private const val PREFS = "narea_woke_screen"
    // -1 means not loaded from preferences yet.
    @Volatile private var markedAt: Long = -1
    /**
     * Both values start at -1 and are loaded together on first use.
     */
    @Volatile private var userAt: Long = -1

    /**
     * The pure timing rule: NAREA woke the screen when it marked after the owner's last act.
     */
    fun isWokenByNarea(markedAt: Long, userAt: Long): Boolean =
        markedAt > 0L && userAt < markedAt

    private fun load(context: Context) {
        // The preferences are read once per process; after that the in-memory values are
        // authoritative.
        if (markedAt >= 0) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as 0, which isWokenByNarea treats as no mark, because it requires
        // markedAt > 0.
        markedAt = p.getLong("markedAt", 0L)
        userAt = p.getLong("userAt", 0L)
    }

    private fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong("markedAt", markedAt)
            .putLong("userAt", userAt)
            .apply()
    }

    /**
     * Load must run before the write. Setting markedAt first would make load skip, and userAt
     * would be saved as -1.
     */
    fun mark(context: Context, now: Long = System.currentTimeMillis()) {
        load(context)
        markedAt = now
        save(context)
    }

    /**
     * Record an owner act. When [SignOfLife.userActCounts] accepts it against the current
     * woke marker, it is also recorded as a [SignOfLife] user act.
     */
    fun markUser(context: Context, now: Long = System.currentTimeMillis()) {
        load(context)
        // This is checked against the marker before userAt moves on.
        if (SignOfLife.userActCounts(now, markedAt)) {
            SignOfLife.recordUserAct(context, now)
        }
        // userAt is updated even when the act was not recorded. Once userAt >= markedAt, isWoken
        // stays false until the next mark.
        userAt = now
        save(context)
    }

    /** Erase the marker. */
    fun clear(context: Context) {
        load(context)
        // userAt is kept. A 0 fails the markedAt > 0 test.
        markedAt = 0L
        save(context)
    }

    /** True when the screen-on we are currently looking at was a NAREA wake-up. */
    fun isWoken(context: Context): Boolean {
        load(context)
        // Example: markedAt=1000 and userAt=900 gives true; userAt=1000 gives false, so a tie goes
        // to the owner.
        return isWokenByNarea(markedAt, userAt)
    }

    /** The time of the owner's last act. */
    fun lastUserAt(context: Context): Long {
        load(context)
        return userAt
    }
}
