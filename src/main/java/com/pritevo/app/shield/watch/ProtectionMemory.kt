package com.pritevo.app.shield.watch

/**
 * The device-local memory carried from one judgment to the next.
 *
 * @property everOn protections observed ON at least once.
 * @property offSince when an OFF was first observed this streak (millis).
 * @property offCause the cause recorded with the OFF.
 * @property fingerprint last observed build fingerprint.
 * @property fingerprintChangedAt when the fingerprint last changed. Carried
 *  forward once set — later identical observations do not erase it.
 */
data class ProtectionMemory(
    val everOn: Set<Protection>,
    val offSince: Map<Protection, Long>,
    val offCause: Map<Protection, OffCause>,
    val fingerprint: String?,
    val fingerprintChangedAt: Long?,
) {
    /**
     * offSince and offCause share keys; both are set and cleared together.
     */
    companion object {
        /** Cold state: nothing observed, nothing remembered. */
        val EMPTY = ProtectionMemory(
            everOn = emptySet(),
            offSince = emptyMap(),
            offCause = emptyMap(),
            fingerprint = null,
            fingerprintChangedAt = null,
        )
    }
}
