/*
 * Caps one unit of scanning work by total characters and, when timed, by elapsed time since
 * construction. Callers charge before each step and stop when it throws ShieldBudgetExceeded.
 */
package com.pritevo.app.shield.pack

/**
 * A hard work budget: [charge] must be called at every work site BEFORE
 * the work is performed.
 *
 * The [scanned] size budget is deterministic; the wall-clock leg is a
 * DoS guard whose outcome depends on device speed, and it is disabled
 * via [timed] = false.
 */
class ShieldBudget(private val limits: ShieldLimits, private val timed: Boolean = true) {
    /** Characters scanned so far against [limits.maxScanChars]. */
    var scanned: Long = 0L
        private set

    /** Whether the exhaustion being reported was the wall-clock leg, not
     *  the data budget. */
    var byTime: Boolean = false
        private set
    /**
     * The deadline is fixed when the budget is created, converting maxMillis at 1,000,000 clock
     * units per millisecond.
     */
    private val deadline = BudgetClock.now() + limits.maxMillis * 1_000_000L
    private var exceeded = false

    /** Account [chars]: check the data budget (always the TOTAL) and,
     *  while under budget, the wall-clock. Exceeding either throws
     *  [ShieldBudgetExceeded]. Exhaustion is LATCHED, so a caller that
     *  swallows the first exception cannot re-arm the budget. */
    fun charge(chars: Int) {
        // Once exhausted, the total is frozen and every charge throws.
        if (!exceeded) {
            scanned += chars
            if (scanned > limits.maxScanChars) {
                // The chars that cross the limit stay in scanned. At maxScanChars 100 with 90
                // scanned, charge(20) leaves 110 and throws, and the clock is not consulted, so
                // byTime stays false.
                exceeded = true
            } else if (timed && BudgetClock.now() > deadline) {
                exceeded = true
                byTime = true
            }
        }
        if (exceeded) throw ShieldBudgetExceeded()
    }
}
