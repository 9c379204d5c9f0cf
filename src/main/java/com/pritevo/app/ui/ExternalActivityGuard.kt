package com.pritevo.app.ui

import android.os.SystemClock

/**
 * In-memory marker that the app deliberately launched another Activity
 * and may return shortly afterward. The marker is only honoured for
 * [MAX_AGE_MS] after it was set.
 */
object ExternalActivityGuard {
    private const val MAX_AGE_MS = 30_000L

    @Volatile
    private var expectingReturn = false

    @Volatile
    private var markedAtMs = 0L

    fun markLaunchingExternalActivity(now: () -> Long = { SystemClock.elapsedRealtime() }) {
        // Marking again restarts the 30-second window. For example, a mark at 10_000 ms is
        // honoured until 40_000 ms inclusive.
        expectingReturn = true
        markedAtMs = now()
    }

    fun isExpectingReturn(now: () -> Long = { SystemClock.elapsedRealtime() }): Boolean =
        expectingReturn && now() - markedAtMs <= MAX_AGE_MS

    /**
     * Consumes one expected return. Any pending marker is cleared so a second
     * resume cannot inherit a stale external-app exemption.
     */
    fun consumeExpectedReturn(now: () -> Long = { SystemClock.elapsedRealtime() }): Boolean {
        val shouldSkip = expectingReturn && now() - markedAtMs <= MAX_AGE_MS
        // The flag is cleared even when the mark has expired, so every later call returns false
        // until it is marked again.
        expectingReturn = false
        return shouldSkip
    }
}
