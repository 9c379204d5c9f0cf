package com.pritevo.app.family.memory

import com.pritevo.app.memory.relationDisplay

/**
 * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/** "Family fact" category value. */
private const val FAMILY_FACT = "familie_feit"

/** The display line for a catalogue item; falls back to the summary when subject or object is missing. */
fun relationLine(item: MemoryItem, format: String): String =
    if (item.subject != null && item.objectValue != null) {
        relationDisplay(item.subject, item.objectValue, format)
    } else {
        item.summary
    }
