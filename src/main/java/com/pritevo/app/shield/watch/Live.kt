package com.pritevo.app.shield.watch

/**
 * What the platform reports right now for one protection — the input to
 * [ProtectionRules].
 */
enum class Live {
    /**
     * ON marks a protection in everOn for good; later OFFs then count as falls.
     */
    ON,
    OFF,

    /** The platform cannot answer this question here — reported as such, never guessed. */
    NOT_APPLICABLE,
}
