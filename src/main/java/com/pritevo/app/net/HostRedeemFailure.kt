package com.pritevo.app.net

/**
 * Typed failure reasons for redeem (no user-facing strings in the pure layer).
 */
enum class HostRedeemFailure {
    INVALID_CODE,
    LIMIT_REACHED,
    RATE_LIMITED,
    /**
     * OTHER also covers errors from which no status could be extracted.
     */
    OTHER,
}
