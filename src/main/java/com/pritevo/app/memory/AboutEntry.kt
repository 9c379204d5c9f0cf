package com.pritevo.app.memory

/** A canonical memory together with whether it came from family. */
data class AboutEntry(
    val memory: CanonicalMemory,
    /** true when it came from a family member. */
    val fromFamily: Boolean,
)
