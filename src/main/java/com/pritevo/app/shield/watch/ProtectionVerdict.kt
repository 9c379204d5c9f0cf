package com.pritevo.app.shield.watch

/**
 * The outcome of one judgment: the memory to persist and the state per
 * protection.
 */
data class ProtectionVerdict(
    val memory: ProtectionMemory,
    val wire: Map<Protection, Wire>,
) {
    /** The protections judged OFF in this report. */
    val fallen: Set<Protection>

    init {
        // Keeps wire's order; empty when nothing is OFF.
        fallen = wire.filterValues { it == Wire.OFF }.keys
    }
}
