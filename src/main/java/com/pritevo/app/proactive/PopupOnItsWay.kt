package com.pritevo.app.proactive

/**
 * Remembers that a popup was just announced as on its way, for a short window.
 */
object PopupOnItsWay {
    /** How long after the mark the popup counts as on its way. */
    const val WINDOW_MS = 60_000L

    /**
     * Zero means never marked, so within() is false until the first mark.
     */
    @Volatile private var markedAt = 0L

    /** Records that the popup is on its way. */
    fun mark(now: Long = System.currentTimeMillis()) { markedAt = now }

    /**
     * The window is half-open: 59,999 ms after the mark counts, 60,000 ms does not. A clock
     * earlier than the mark also gives false.
     */
    fun recently(now: Long = System.currentTimeMillis()): Boolean = within(markedAt, now)

    // Takes the clock and the mark as inputs so the window can be tested as
    // plain arithmetic.
    fun within(markedAt: Long, now: Long): Boolean =
        markedAt > 0L && now >= markedAt && now - markedAt < WINDOW_MS
}
