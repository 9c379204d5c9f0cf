package com.pritevo.app.memory

// Memory retention policy.
const val SHORT_MEMORY_DAYS = 28

/** Days to retain a memory, or null if it does not expire. */
fun retentionWindowDays(memory: CanonicalMemory): Int? = when (MemorySections.sectionOf(memory)) {
    // SHORT and HIDDEN memories expire after SHORT_MEMORY_DAYS; other sections do not.
    MemorySection.SHORT, MemorySection.HIDDEN -> SHORT_MEMORY_DAYS
    else -> null
}

/**
 * 86,400,000 ms. Ages divide by this and truncate, so 47 hours counts as 1 day; an anchor in the
 * future gives an age of zero or less.
 */
private val DAY_MILLIS = 24L * 60 * 60 * 1000

/** Age in days of [memory] relative to now. */
fun ageInDays(memory: CanonicalMemory, nowMillis: Long): Long =
    (nowMillis - retentionAnchor(memory.createdAt, memory.eventDate)) / DAY_MILLIS

/** Anchor for the retention age: the later of the save date and the event date, if known. */
fun retentionAnchor(savedAt: Long, eventDate: Long?): Long = maxOf(savedAt, eventDate ?: savedAt)
