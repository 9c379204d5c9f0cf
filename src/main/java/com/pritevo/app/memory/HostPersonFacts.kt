package com.pritevo.app.memory

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile

/**
 * Slaat een persoonsfeit op via [MemoryStore]; geeft true terug als het
 * stil is opgeslagen.
 */
object HostPersonFacts {
    suspend fun store(context: Context, fact: PersonFact): Boolean {
        val db = NareaDatabase.get(context)
        // A new MemoryStore is built on every call; hostName is a lambda, so the profile name
        // is read when invoked.
        val memory = MemoryStore(
            canonicalDao = db.canonicalMemoryDao(),
            candidateDao = db.memoryCandidateDao(),
            personDao = db.personDao(),
            auditDao = db.memoryAuditDao(),
            hostName = { Profile.name(context) },
            syncStateDao = db.onlineSyncStateDao(),
        )
        val stored = memory.storeFromHost(fact)
        Log.i("HostPersonFacts", "opgeslagen: ${stored is IngestResult.StoredSilently} (${stored::class.simpleName})")
        // Every other IngestResult yields false.
        return stored is IngestResult.StoredSilently
    }
}
