package com.pritevo.app.wellness

/**
 * Atomische claim per dag.
 *
 * [tryBegin] claimt de dag binnen een @Synchronized check-and-add, zodat maar één
 * caller tegelijk een dag kan claimen; [release] geeft de claim weer vrij.
 */
internal class DayClaim {
    /** Dagen die op dit moment geclaimd zijn. */
    private val inFlight = HashSet<String>()

    /**
     * Probeer een dag te claimen. Retourneert true als de caller de dag EXCLUSIEF
     * heeft geclaimd. Staat de dag al op [alreadyDone] of is hij al geclaimd → false.
     */
    @Synchronized
    fun tryBegin(day: String, alreadyDone: Boolean): Boolean {
        // A finished day is refused without ever entering inFlight.
        if (alreadyDone) return false
        // add returns false when the day is already claimed, so the check and the claim happen in
        // one step.
        return inFlight.add(day)
    }

    /** Laat een geclaimde dag vrij. */
    @Synchronized
    fun release(day: String) {
        // Each successful tryBegin needs a matching release, or the day stays claimed for this
        // instance's lifetime.
        inFlight.remove(day)
    }

}
