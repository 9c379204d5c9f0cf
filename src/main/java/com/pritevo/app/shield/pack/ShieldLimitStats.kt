/*
 * Holds four process-wide AtomicLong counters that any thread can update without external locking.
 */
package com.pritevo.app.shield.pack

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide, monotonic limit counters.
 */
object ShieldLimitStats {
    val overBudget = AtomicLong()
    val skippedRules = AtomicLong()
    val truncated = AtomicLong()
    val coldReruns = AtomicLong()
}
