package com.pritevo.app.shield.watch

/**
 * The pure rules engine: [Live] states in, a [ProtectionVerdict] out.
 *
 *  - An OFF counts only for essential protections or ones seen ON before;
 *    any other OFF is skipped.
 *  - A missing live state is treated as not applicable.
 */
object ProtectionRules {

    /** The 48-hour window after a fingerprint change. */
    const val UPDATE_WINDOW_MS = 2L * 24 * 60 * 60 * 1000

    fun evaluate(
        live: Map<Protection, Live>,
        memory: ProtectionMemory,
        fingerprint: String,
        nowMs: Long,
    ): ProtectionVerdict {
        // A fingerprint change restarts the clock. The first fingerprint
        // ever seen is a baseline, not a change — it opens no update window.
        val changedAt = when {
            // Example: remembered "A", observed "B" sets changedAt to nowMs; an unchanged
            // fingerprint keeps the older time.
            memory.fingerprint != null && memory.fingerprint != fingerprint -> nowMs
            else -> memory.fingerprintChangedAt
        }
        // Inclusive: a change at 0 still counts at 172,800,000 ms, but not 1 ms later.
        val inUpdateWindow = changedAt != null && nowMs - changedAt <= UPDATE_WINDOW_MS

        // Work on copies; the incoming memory is left unchanged.
        val everOn = memory.everOn.toMutableSet()
        val offSince = memory.offSince.toMutableMap()
        val offCause = memory.offCause.toMutableMap()
        val wire = LinkedHashMap<Protection, Wire>()

        // Each protection gets exactly one wire entry; a missing live state counts as
        // NOT_APPLICABLE.
        for (protection in Protection.values()) {
            when (live[protection] ?: Live.NOT_APPLICABLE) {
                Live.ON -> {
                    // A stale off streak ends once the protection is back on.
                    everOn += protection
                    offSince.remove(protection)
                    offCause.remove(protection)
                    wire[protection] = Wire.ON
                }
                Live.OFF -> when {
                    // everOn is never shrunk here, so an ON seen earlier this pass or in any
                    // earlier pass counts.
                    protection.essential || protection in everOn -> {
                        // The cause is attributed once, when the streak begins.
                        offSince.putIfAbsent(protection, nowMs)
                        offCause.putIfAbsent(
                            protection,
                            if (inUpdateWindow) OffCause.SYSTEM_UPDATE else OffCause.UNKNOWN,
                        )
                        wire[protection] = Wire.OFF
                    }
                    else -> wire[protection] = Wire.SKIPPED // optional and never seen on
                }
                // "Cannot say" is not a fall: clear any stale streak.
                Live.NOT_APPLICABLE -> {
                    offSince.remove(protection)
                    offCause.remove(protection)
                    wire[protection] = Wire.NOT_APPLICABLE
                }
            }
        }

        return ProtectionVerdict(
            memory = ProtectionMemory(everOn, offSince, offCause, fingerprint, changedAt),
            wire = wire,
        )
    }
}
