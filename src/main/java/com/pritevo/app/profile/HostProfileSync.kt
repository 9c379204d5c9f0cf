package com.pritevo.app.profile

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.memory.JournalToMemorySync
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.net.NareaApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializes syncs within this process so two concurrent pulls never interleave their upserts or
 * memory derivation.
 */
private val syncMutex = Mutex()

/** Pull the household's host profile into the local cache. No-op without a
 *  household; fetch failures (offline, server error) are swallowed. */
suspend fun syncHostProfile(context: Context) {
    syncMutex.withLock {
        val hid = HouseholdSession.householdId(context) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(context) }
        // Any fetch failure returns before touching the cache, so stale sections stay readable
        // offline.
        val resp = runCatching { api.getFullProfile(hid) }.getOrNull() ?: return
        val dao = NareaDatabase.get(context).cachedProfileSectionDao()
        val download = resp.sections.map { s ->
            CachedProfileSection(domain = s.domain, dataJson = s.data.toString(), updatedAt = s.updatedAt)
        }
        // Sections missing from the response are never deleted here; only returned domains are
        // replaced.
        download.forEach { dao.upsert(it) }
        val db = NareaDatabase.get(context)
        val store = MemoryStore(
            canonicalDao = db.canonicalMemoryDao(),
            candidateDao = db.memoryCandidateDao(),
            personDao = db.personDao(),
            auditDao = db.memoryAuditDao(),
            hostName = { Profile.name(context) },
            syncStateDao = db.onlineSyncStateDao(),
        )
        // Derive canonical memories from the host profile just downloaded;
        // failures here are swallowed so they never escape syncHostProfile.
        runCatching {
            // Only sections from this download are passed, not the whole cache.
            JournalToMemorySync.sync(download, store, db.canonicalMemoryDao())
        }
    }
}

/** Read a boolean field out of a cached domain's dataJson, defaulting to false. */
fun readBoolean(dataJson: String, field: String): Boolean =
    runCatching {
        // A JSON string "true" also counts; malformed JSON, non-objects and nested values give
        // false.
        Json.parseToJsonElement(dataJson).jsonObject[field]?.jsonPrimitive?.content == "true"
    }.getOrDefault(false)

/** Read a string field out of a cached domain's dataJson, or null. */
fun readString(dataJson: String, field: String): String? =
    runCatching {
        val el = Json.parseToJsonElement(dataJson).jsonObject[field]
        // Blank values map to null, like a missing field.
        el?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    }.getOrNull()
