package com.pritevo.app.memory

import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.net.ReclassifyRequestRow
import com.pritevo.app.net.ReclassifyResultRow

/**
 * Dependencies of the memory cleanup pass.
 */
class CleanupDeps(
    val store: MemoryStore,
    val canonicalDao: CanonicalMemoryDao,
    val syncStateDao: OnlineSyncStateDao,
    val state: CleanupState,
    val reclassify: suspend (List<ReclassifyRequestRow>, String) -> List<ReclassifyResultRow>,
    val birthdays: suspend () -> Unit = {},
    val hostLanguage: () -> String = { HostLanguage.current },
    val hostName: () -> String = { "" },
    val candidateDao: MemoryCandidateDao? = null,
)
