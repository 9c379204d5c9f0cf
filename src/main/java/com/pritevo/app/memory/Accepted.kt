/*
 * Holds a freshly read canonical memory with its re-classification result and short-term flag.
 */
package com.pritevo.app.memory

import com.pritevo.app.net.ReclassifyResultRow

private class Accepted(
    val fresh: CanonicalMemory,
    val result: ReclassifyResultRow,
    val isShort: Boolean,
)
