package com.pritevo.app.shield.pack

/**
 * Scan budget: text length cap, scanned-char budget and wall-clock budget in milliseconds.
 */
class ShieldLimits(
    val maxTextChars: Int = 2000,
    val maxScanChars: Long = 200_000,
    val maxMillis: Long = 200,
) {
    init {
        require(maxTextChars >= 16) { "maxTextChars must be >= 16" }
        require(maxScanChars > 0 && maxMillis > 0) { "budgets must be positive" }
    }

    companion object { val DEFAULT = ShieldLimits() }

    /**
     * Cap an over-long string to `head + " " + tail`, never splitting a surrogate pair.
     */
    internal fun cap(raw: String): String {
        if (raw.length <= maxTextChars) return raw
        var head = maxTextChars * 3 / 4
        var tail = raw.length - (maxTextChars - head - 1)
        if (raw[head].isLowSurrogate() && raw[head - 1].isHighSurrogate()) head--
        if (raw[tail].isLowSurrogate() && raw[tail - 1].isHighSurrogate()) tail++
        return raw.substring(0, head) + " " + raw.substring(tail)
    }
}
