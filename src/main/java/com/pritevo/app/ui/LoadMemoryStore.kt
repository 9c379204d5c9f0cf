package com.pritevo.app.ui

import android.app.Application
import com.pritevo.app.agenda.NareaDatabase

/**
 * Lê as seções de perfil em cache e devolve o JSON de cada uma indexado pelo domínio.
 */
internal suspend fun loadMemoryStore(app: Application): Map<String, String> {
    // If two sections share a domain, the last one read wins.
    return NareaDatabase.get(app).cachedProfileSectionDao().all()
        .associate { it.domain to it.dataJson }
}
