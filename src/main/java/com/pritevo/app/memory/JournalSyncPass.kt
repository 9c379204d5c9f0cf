package com.pritevo.app.memory

import android.util.Log

/**
 * Action layer applied to a classified journal artifact: stores the suggested
 * memory, schedules recurring patterns and marks the journal event as synced.
 */
object JournalSyncPass {

    /**
     * Applies one analysis in three steps. The memory and pattern steps each run inside
     * runCatching; a bad extraction is skipped, but a store failure propagates and leaves the
     * event unsynced so it is retried.
     */
    suspend fun applyOne(
        analysis: JournalAnalysisResult,
        memoryStore: MemoryStore,
        canonicalDao: CanonicalMemoryDao,
        patternDao: JournalPatternDao,
        syncStateDao: JournalSyncStateDao,
        now: Long,
        /**
         * Optional — when provided AND the memory is `storedSilently` AND
         * the analysis source is a family journal, the new memory id is enqueued.
         */
        onlineSync: OnlineMemorySync? = null
    ) {
        val memory = analysis.memory
        if (memory != null) {
            // valueOf throws on an unknown type or stability string. It is caught here, and that
            // analysis stores no memory.
            runCatching {
                val input = MemoryCandidateInput(
                    conversationRef = "journal_${analysis.journalEventId}",
                    type = MemoryType.valueOf(memory.type.uppercase()),
                    subject = "host",
                    predicate = memory.predicate,
                    objectValue = memory.objectValue,
                    sourceText = memory.objectValue,
                    captureMethod = CaptureSource.forJournalSource(analysis.source),
                    confidence = 0.95,
                    sensitivity = Sensitivity.NORMAL,
                    stability = Stability.valueOf(memory.stability.uppercase()),
                    futureUtility = 0.7,
                    isCorrection = false
                )
                val result = memoryStore.ingest(input)
                // Enqueue ONLY for silently-stored family-journal memories.
                // Other capture sources are never enqueued.
                if (result is IngestResult.StoredSilently &&
                    CaptureSource.forJournalSource(analysis.source) == CaptureMethod.FAMILY_JOURNAL &&
                    onlineSync != null
                ) {
                    onlineSync.enqueue(result.memory.id)
                }
            }.onFailure { if (it !is IllegalArgumentException) throw it } // a bad extraction is ignored
        }

        // Only `kind=recurring` produces a scheduled pattern. Other kinds are
        // durable facts that only go through the memory store above.
        if (analysis.proactive.kind == "recurring") {
            runCatching {
                // A missing spoken message or time of day writes no pattern. visualMessage falls
                // back to spoken, and daysOfWeek falls back to "daily".
                val spoken = analysis.proactive.spokenMessage ?: return@runCatching Unit
                val visual = analysis.proactive.visualMessage ?: spoken
                val timeOfDay = analysis.proactive.timeOfDay ?: return@runCatching Unit
                val daysOfWeek = analysis.proactive.daysOfWeek ?: "daily"

                // 1. Idempotency on the source event ID — same journal event
                //    → same pattern, update in place.
                val existing = patternDao.findByJournalEventId(analysis.journalEventId)

                // 2. Semantic dedup: even if this exact journal event hasn't
                //    been seen before, a semantically-equivalent pattern may
                //    already exist from a similar earlier sentence. Skip insert.
                if (existing == null) {
                    val covering = JournalPatternDeduper.coveringPattern(visual, patternDao.activePatterns())
                    if (covering != null) {
                        Log.i("JournalSync", "pattern skipped, already covered by ${covering.id}")
                        return@runCatching Unit
                    }
                }

                // Keying the row on the existing id and createdAt keeps reprocessing the same
                // event as an in-place update with its original creation time.
                patternDao.upsert(
                    JournalPattern(
                        id = existing?.id ?: "journal_pattern_${analysis.journalEventId}",
                        journalEventId = analysis.journalEventId,
                        description = visual,
                        spokenMessage = spoken,
                        // Encoded spoken variations, stored alongside the spoken message.
                        spokenVariations = PatternPhrase.encode(
                            analysis.proactive.spokenVariations
                        ),
                        visualMessage = visual,
                        timeOfDay = timeOfDay,
                        daysOfWeek = daysOfWeek,
                        active = true,
                        createdAt = existing?.createdAt ?: now
                    )
                )
            }.onFailure {
                Log.e("JournalSync", "pattern write failed", it)
                throw it
            }
        }

        // Runs even when both steps above were skipped, so the event is marked synced
        // either way.
        syncStateDao.upsert(
            JournalSyncState(
                journalEventId = analysis.journalEventId,
                processedAt = now
            )
        )
    }
}
