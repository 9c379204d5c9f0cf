package com.pritevo.app.memory

/**
 * One stored fact. [memory] is the canonical memory; [savedAtText] is the text of when it was saved.
 */
data class ShortEntry(val memory: CanonicalMemory, val savedAtText: String)
