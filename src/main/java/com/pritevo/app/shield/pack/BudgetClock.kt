/*
 * Supplies the current time from a swappable volatile source, nanoTime by default.
 */
package com.pritevo.app.shield.pack

object BudgetClock {
    @Volatile
    var source: () -> Long = System::nanoTime
    fun now(): Long = source()
}
