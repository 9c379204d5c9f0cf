/*
 * Copies every fact the personality learner holds into the memory store once, then sets a
 * persistent flag so later runOnce calls return at once. runOnce reads the flag, fetches the facts
 * and hands them to migrateFacts. The flag is set only after all ingestion finishes, so a throw
 * leaves it unset and the next call starts over from the beginning.
 */
package com.pritevo.app.memory

import android.content.Context
import com.pritevo.app.companion.PersonalityLearner

private const val PREFS_NAME = "memory_migration"
private const val KEY_DONE = "personality_facts_migrated_v1"

/**
 * One-shot migration: seeds facts learned by [PersonalityLearner] into the typed Memory store.
 * Idempotent via a persistent version flag.
 */
object PersonalityMigration {

    suspend fun runOnce(
        context: Context,
        store: MemoryStore,
        personalityLearner: PersonalityLearner
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The flag is checked before any fetch, so a finished migration costs only one preferences
        // read.
        if (prefs.getBoolean(KEY_DONE, false)) return

        val facts = personalityLearner.learnedFacts(Int.MAX_VALUE)

        migrateFacts(store, facts)

        // apply() writes in the background; if the process dies before the write lands, the next
        // launch runs the migration again.
        prefs.edit().putBoolean(KEY_DONE, true).apply()
    }

    /**
     * Migrates an already-fetched map of personality facts into the typed Memory store.
     */
    suspend fun migrateFacts(store: MemoryStore, facts: Map<String, String>) {
        // Each key becomes the predicate and its value serves as both the object and the source
        // text, with a fixed subject, type and scores.
        facts.forEach { (key, value) ->
            val result = store.ingest(
                MemoryCandidateInput(
                    conversationRef = "migration_v1",
                    type = MemoryType.PREFERENCE,
                    subject = "host",
                    predicate = key,
                    objectValue = value,
                    sourceText = value,
                    captureMethod = CaptureMethod.MIGRATED,
                    confidence = 0.9,
                    sensitivity = Sensitivity.NORMAL,
                    stability = Stability.LIKELY_STABLE,
                    futureUtility = 0.7,
                    false,
                )
            )
            // Candidates held for confirmation are confirmed as SYSTEM straight away, so migrated
            // facts never wait on the user; other results are ignored.
            if (result is IngestResult.AwaitingConfirmation) {
                store.confirmCandidate(result.candidate.id, Actor.SYSTEM)
            }
        }
    }
}
