package com.pritevo.app.memory

/**
 * As a const val, this value is inlined at compile time wherever it is used.
 */
const val MAX_MISSES = 5
