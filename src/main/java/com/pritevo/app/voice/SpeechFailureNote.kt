package com.pritevo.app.voice

/**
 * Short diagnostic note appended to narea's "didn't-get" message — the
 * classified WHY of the last speech failure.
 */
object SpeechFailureNote {
    /**
     * Volatile makes a note written on one thread visible to readers on others.
     */
    @Volatile var last: String? = null

    /** A ready-to-append " (reason)", or "" when no note is set. */
    fun suffix(): String {
        // Read once, so the null check and the formatted text use the same note.
        val r = last
        return if (r != null) " ($r)" else ""
    }
}
