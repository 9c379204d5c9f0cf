@file:JvmName("OnlineMemorySyncKt")

package com.pritevo.app.memory

/**
 * A memory from a journal layer (source ref starting with "journal_") stays on the
 * device, unless it was captured as a family journal.
 */
fun staysOnDevice(m: CanonicalMemory): Boolean =
    m.sourceConversationRef?.startsWith("journal_") == true &&
        m.captureMethod != CaptureMethod.FAMILY_JOURNAL
