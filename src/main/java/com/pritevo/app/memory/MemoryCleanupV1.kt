package com.pritevo.app.memory

import android.util.Log
import com.pritevo.app.net.ReclassifyRequestRow
import com.pritevo.app.net.ReclassifyResultRow
import com.pritevo.app.net.reclassifyBodyBytes
import java.util.concurrent.CancellationException

/**
 * As a const val, this value is inlined at compile time wherever it is used.
 */
const val MAX_MISSES = 5


/**
 * One-off memory cleanup pass: settles open candidates, fixes relation rows,
 * lets the server re-classify short-term and about rows, supersedes duplicates,
 * expires old short-term rows, fetches birthdays and finally queues rows for
 * sync again.
 */
object MemoryCleanupV1 {

    const val BATCH_ROWS = 40
    const val ABOUT_BATCH_ROWS = 100
    const val BATCH_BYTES = 56 * 1024
    const val TEXT_MAX = 300
    const val DISPLAY_MAX = 80
    private const val TAG = "MemoryCleanup"

    /**
     * Ids of 1 to 64 chars from letters, digits and _ . : - only. Other rows are never sent and
     * never count as pending.
     */
    private val VALID_ID = Regex("^[A-Za-z0-9_.:-]{1,64}$")
    private val ONBOARDING_PREDICATES: Set<String> = OnboardingFacts.PREDICATES

    private class Outcome(val applied: Map<String, ReclassifyResultRow>, val pending: Int)

    suspend fun run(deps: CleanupDeps, now: Long): CleanupReport {
        // The pass is a one-off: once done it never runs again.
        if (deps.state.isDone) {
            return CleanupReport(0, 0, 0, 0, 0, 0, 0)
        }
        /**
         * The cutoff is fixed on the first run and reused afterwards. mayExpire treats rows
         * created before it as old.
         */
        val cutoff = deps.state.setCutoffIfUnset(now)
        val candidatesConfirmed = settleOpenCandidates(deps, now)
        val relationsFixed = fixRelations(deps, now)
        val outcome = reclassifyAll(deps, now)
        val duplicatesFound = supersedeDuplicates(deps, outcome, now) + dedupeOnboarding(deps, now)
        val expiredShort = expireShort(deps, now, cutoff)
        val birthdaysAdded = fetchBirthdays(deps)
        // Resync and completion only once nothing is left pending for the server.
        var pushed = 0
        /**
         * While any row is pending, resync and markDone are skipped, so the next run repeats every
         * step. The cutoff from the first run stays in place.
         */
        if (outcome.pending == 0) {
            pushed = requeueEverything(deps)
            deps.state.markDone()
        }
        return CleanupReport(
            relationsFixed = relationsFixed,
            superseded = duplicatesFound,
            reclassified = outcome.applied.size,
            expired = expiredShort,
            birthdaysAdded = birthdaysAdded,
            resynced = pushed,
            pendingReclassify = outcome.pending,
            candidatesSettled = candidatesConfirmed,
        )
    }

    /**
     * Open candidates the user never answered: expired ones and low-confidence
     * ones are rejected; confident, non-sensitive ones without a contradiction
     * are confirmed. Relations and dates stay open. Returns how many confirmed
     * candidates were stored silently.
     */
    private suspend fun settleOpenCandidates(deps: CleanupDeps, now: Long): Int {
        val dao = deps.candidateDao ?: return 0
        var confirmed = 0
        for (c in dao.openCandidates()) {
            try {
                // Expiry is checked before type, so expired relation and date candidates are
                // rejected as well.
                if (c.expiresAt < now) {
                    deps.store.rejectCandidate(c.id, "expired: open candidate cleanup", Actor.SYSTEM, CandidateStatus.EXPIRED)
                    continue
                }
                if (c.type == MemoryType.RELATIONSHIP) {
                    continue
                }
                if (c.type == MemoryType.LONG_TERM_DATE) {
                    continue
                }
                val section = MemorySections.sectionOf(c.type, c.proposedPredicate, c.stability)
                if (section == MemorySection.RELATIONS) {
                    continue
                }
                if (section == MemorySection.DATES) {
                    continue
                }
                // This check comes before the sensitivity check, so sensitive low-confidence
                // candidates are rejected too.
                if (c.confidence < 0.85) {
                    // Low confidence is rejected rather than left open.
                    deps.store.rejectCandidate(c.id, reason = "rejected: confidence below 0.85 (cleanup)", actor = Actor.SYSTEM)
                    continue
                }
                if (c.sensitivity == Sensitivity.SENSITIVE) {
                    continue
                }
                // A correction is only confirmed when it targets short-term rows alone.
                val correction = (c.isCorrection || c.supersedesMemoryId != null) &&
                    section == MemorySection.SHORT &&
                    deps.store.shortTargetsOnly(
                        c.supersedesMemoryId, c.isCorrection,
                        c.proposedSubject, c.proposedPredicate, c.proposedObject,
                    )
                // Confirmed only without a contradiction, and only when the candidate is a plain
                // new fact or a correction that touches short-term rows alone.
                if (c.contradictionOf == null && (!c.isCorrection && c.supersedesMemoryId == null || correction)) {
                    // Other ingest results are not counted as confirmed.
                    if (deps.store.confirmCandidate(c.id, Actor.SYSTEM) is IngestResult.StoredSilently) {
                        confirmed++
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "candidate skipped: ${e.javaClass.simpleName}")
            }
        }
        return confirmed
    }

    /**
     * Bare relation rows (subject is only a relation word) that name the same
     * relation are folded into one row: the oldest named row with that
     * relation wins, otherwise the oldest bare row. Afterwards names written
     * together with a relation word are folded as well.
     */
    private suspend fun fixRelations(deps: CleanupDeps, now: Long): Int {
        var changed = 0
        val rows = deps.canonicalDao.findActiveByPredicate("family_relation")
            .filter { it.type == MemoryType.RELATIONSHIP }
        val (words, named) = rows.partition { RelationWords.isBareRelationWord(it.subject) }

        // Only bare words whose object names the same relation are folded.
        val (resolvable, mixed) = words.partition { RelationWords.sameRelation(it.subject, it.objectValue) }
        if (mixed.isNotEmpty()) {
            Log.i(TAG, "relations left alone: ${mixed.size}")
        }

        val byWord = resolvable.groupBy { RelationWords.bareRelationWord(it.subject) }
        for ((word, group) in byWord) {
            // Subjects without a bare relation word group under null and are skipped.
            if (word == null) continue
            val ordered = group.sortedBy { it.createdAt }
            val namedRow = named
                .filter { RelationWords.sameRelation(it.objectValue, word) }
                .minByOrNull { it.createdAt }
            // A named row with the same relation takes every bare row, and all bare rows retire
            // into it.
            val keeper = namedRow ?: ordered.first()
            for (w in ordered) {
                if (w.id != keeper.id) {
                    deps.store.retire(w, keeper.id, now, Actor.SYSTEM, "superseded: nameless_relation")
                    changed++
                }
            }
        }
        // The name fold reads the rows again, so rows retired above are not seen.
        return changed + foldNameWithRelationWord(deps, now)
    }

    /**
     * A relation row whose subject is a name together with a relation word is
     * retired in favour of the oldest row about the same person with the same
     * relation category and relation.
     */
    private suspend fun foldNameWithRelationWord(deps: CleanupDeps, now: Long): Int {
        var changed = 0
        val rows = deps.canonicalDao.findActiveByPredicate("family_relation")
            .filter { it.type == MemoryType.RELATIONSHIP }

        val retired = mutableSetOf<String>()
        // Oldest first. Retired rows are tracked because the list is not read again, so nothing
        // folds into a row retired in this loop.
        for (row in rows.sortedBy { it.createdAt }) {
            val split = RelationWords.splitRelationWord(row.subject, row.objectValue) ?: continue
            val name = split.second
            val who = PersonNameKey.of(name)
            if (who.isEmpty()) continue
            val category = RelationWords.categoryFor(row.objectValue)
            val target = rows.filter {
                it.id != row.id && it.id !in retired &&
                    PersonNameKey.of(it.subject) == who &&
                    category != RelationCategory.OVERIG &&
                    RelationWords.categoryFor(it.objectValue) == category &&
                    RelationWords.sameRelation(it.objectValue, row.objectValue)
            }.minByOrNull { it.createdAt } ?: continue
            deps.store.retire(row, target.id, now, Actor.SYSTEM, "superseded: name_with_relation_word")
            retired += row.id
            changed++
        }
        return changed
    }

    /**
     * Onboarding preferences: placeholder answers are retired, and rows that
     * state the same value for the same subject are folded into one.
     */
    private suspend fun dedupeOnboarding(deps: CleanupDeps, now: Long): Int {
        var changed = 0
        val hostName = deps.hostName()
        val rows = deps.canonicalDao.allActive().filter { row ->
            row.type == MemoryType.PREFERENCE &&
                row.sensitivity != Sensitivity.SENSITIVE &&
                row.predicate.trim().lowercase().replace(' ', '_') in ONBOARDING_PREDICATES
        }

        val (empty, filled) = rows.partition { OnboardingFacts.isPlaceholder(it.objectValue) }
        for (row in empty) {
            // Placeholder answers retire with no replacement row.
            deps.store.retire(row, null, now, Actor.SYSTEM, "superseded: placeholder")
            changed++
        }

        val byKey = filled.filter { it.objectValue.isNotBlank() }
            .groupBy { MemoryKey.subject(it.subject, hostName) to it.objectValue.trim().lowercase() }
        for (group in byKey.values) {
            if (group.size < 2) continue
            // One keeper per stated value.
            val keeper = group.sortedWith(
                compareByDescending<CanonicalMemory> { it.confidence }
                    .thenByDescending { it.createdAt }
                    .thenBy { it.id },
            ).first()
            for (row in group) {
                if (row.id != keeper.id) {
                    deps.store.retire(row, keeper.id, now, Actor.SYSTEM, "superseded: duplicate_onboarding")
                    changed++
                }
            }
        }
        return changed
    }

    // --- AI re-classification ------------------------------------------------

    /** Only active, non-sensitive short-term and about rows; no relations or dates. */
    private fun eligibleForReclassify(m: CanonicalMemory): Boolean {
        if (m.status != CanonicalStatus.ACTIVE || m.type == MemoryType.RELATIONSHIP ||
            m.type == MemoryType.LONG_TERM_DATE || m.sensitivity == Sensitivity.SENSITIVE
        ) {
            return false
        }
        val section = MemorySections.sectionOf(m)
        return section == MemorySection.SHORT || section == MemorySection.ABOUT
    }

    /** Trims [text] and cuts it to at most [max] chars. */
    internal fun clip(text: String, max: Int): String {
        val t = text.trim()
        if (t.length <= max) return t
        var cut = max
        // Never split a surrogate pair.
        if (Character.isHighSurrogate(t[cut - 1])) cut--
        return t.substring(0, cut)
    }

    private suspend fun reclassifyAll(deps: CleanupDeps, now: Long): Outcome {
        val doneIds = deps.state.classified()
        // Rows the server missed five times are not sent again.
        val givenUp = deps.state.misses().filterValues { it >= MAX_MISSES }.keys
        // ABOUT rows first, then oldest first.
        val rows = deps.canonicalDao.allActive()
            .filter {
                eligibleForReclassify(it) && it.id !in doneIds && it.id !in givenUp &&
                    VALID_ID.matches(it.id) && it.summary.isNotBlank()
            }
            .sortedWith(compareBy({ MemorySections.sectionOf(it) != MemorySection.ABOUT }, { it.createdAt }))
        // Languages other than the four listed fall back to "nl".
        val lang = deps.hostLanguage()?.takeIf { it in setOf("nl", "en", "de", "es") } ?: "nl"

        val applied = LinkedHashMap<String, ReclassifyResultRow>()
        for (batch in batches(rows, lang)) {
            val results = try {
                deps.reclassify(batch.map { wireRow(it, lang) }, lang)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The server call failed: stop re-classifying, the local cleanup goes on.
                Log.w(TAG, "reclassify stopped: ${e.javaClass.simpleName}")
                break
            }
            applyBatch(deps, batch, results, now, applied, lang)
            val answered = results
                .filter { it.section == "SHORT" || it.section == "ABOUT" }
                .map { it.id }.toSet()
            // The server answered this batch: rows it skipped count as a miss.
            deps.state.recordMisses(batch.map { it.id }.filter { it !in answered })
        }
        val missesNow = deps.state.misses()
        // A row still counts as pending when it was not applied and has fewer than five misses.
        // Rows of batches never sent after a failed call keep their miss count, so any server
        // failure keeps the pass open for a later run.
        val pending = rows.count { it.id !in applied && (missesNow[it.id] ?: 0) < MAX_MISSES }
        return Outcome(applied, pending)
    }

    private fun sentText(m: CanonicalMemory, lang: String): String {
        val line = MemoryPhrasing.screenText(m, lang)
        return clip(line ?: m.summary, TEXT_MAX)
    }

    private fun wireRow(m: CanonicalMemory, lang: String) =
        ReclassifyRequestRow(id = m.id, text = sentText(m, lang), type = m.type.name.lowercase())

    private fun batches(rows: List<CanonicalMemory>, language: String): List<List<CanonicalMemory>> {
        val out = mutableListOf<List<CanonicalMemory>>()
        var cur = mutableListOf<CanonicalMemory>()
        var curWire = mutableListOf<ReclassifyRequestRow>()
        for (m in rows) {
            val wire = wireRow(m, language)
            // ABOUT rows and other rows never share a batch.
            val about = MemorySections.sectionOf(m) == MemorySection.ABOUT
            val sameKind = cur.isEmpty() || (MemorySections.sectionOf(cur.last()) == MemorySection.ABOUT) == about
            val fits = sameKind && curWire.size < (if (about) ABOUT_BATCH_ROWS else BATCH_ROWS) &&
                reclassifyBodyBytes(curWire + wire, language) <= BATCH_BYTES
            // A row that alone exceeds BATCH_BYTES still goes out, as a batch of its own. A batch
            // holds at most 100 ABOUT rows or 40 others.
            if (!fits && cur.isNotEmpty()) {
                out.add(cur); cur = mutableListOf(); curWire = mutableListOf()
            }
            cur.add(m); curWire.add(wire)
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    private suspend fun applyBatch(
        deps: CleanupDeps,
        batch: List<CanonicalMemory>,
        results: List<ReclassifyResultRow>,
        now: Long,
        applied: MutableMap<String, ReclassifyResultRow>,
        lang: String,
    ) {
        val byId = batch.associateBy { it.id }
        val hostName = deps.hostName().trim()
        val candidates = mutableListOf<Triple<CanonicalMemory, ReclassifyResultRow, Boolean>>()
        for (r in results) {
            // Results for ids outside this batch, for ids already applied, or repeated in one
            // reply are ignored, so the first answer for an id wins.
            val before = byId[r.id] ?: continue
            if (r.id in applied) continue
            if (candidates.any { it.second.id == r.id }) continue
            val shortTarget = when (r.section) {
                "SHORT" -> true
                "ABOUT" -> false
                else -> continue
            }
            // Only a row that is still active and whose text still matches the
            // sent text may be updated.
            val fresh = deps.canonicalDao.findById(r.id)
            // The row is read again because it may have changed while the server answered. A
            // changed text means the answer may not fit it any more.
            if (fresh != null && fresh.status == CanonicalStatus.ACTIVE &&
                sentText(fresh, lang) == sentText(before, lang)
            ) {
                candidates.add(Triple(fresh, r, shortTarget))
            }
        }
        // Rows are recorded as classified before the update, so a row whose update loses is still
        // excluded next run. Family-entered rows never enter classifiedShort, so they never become
        // expirable that way.
        deps.state.record(
            classified = candidates.map { it.first.id },
            classifiedShort = candidates
                .filter { it.third && !MemoryPhrasing.isFamilyEntered(it.first.predicate) }
                .map { it.first.id },
        )
        for ((fresh, r, shortTarget) in candidates) {
            if (MemoryPhrasing.isFamilyEntered(fresh.predicate)) {
                // Counting it in applied keeps it out of pending and lets it join duplicate
                // groups; the duplicate pass never retires it.
                applied[fresh.id] = r // counted, but the row is left as it is
                continue
            }
            // The server's display text replaces the shown text unless it is
            // too short or is just the host's own name; then the row keeps its
            // own display text.
            val shown = clip(r.display_text, DISPLAY_MAX)
                .takeIf { it.length >= 3 && !it.trim { c -> !c.isLetterOrDigit() }.equals(hostName, ignoreCase = true) }
            // Fallback order: accepted server text, then the row's own display text, then null.
            val newSummary = (shown.orEmpty()).ifBlank { fresh.displayText.orEmpty() }.ifBlank { null }
            val updated = if (fresh.type == MemoryType.PROSPECTIVE) {
                // Prospective rows keep their type; only the shown text changes.
                fresh.copy(updatedAt = now, displayText = newSummary)
            } else {
                // SHORT becomes EPISODIC and TEMPORARY, ABOUT becomes PREFERENCE and
                // LIKELY_STABLE. The namespace follows the new type.
                val newType = if (shortTarget) MemoryType.EPISODIC else MemoryType.PREFERENCE
                fresh.copy(
                    type = newType, namespace = deps.store.namespaceFor(newType),
                    stability = if (shortTarget) Stability.TEMPORARY else Stability.LIKELY_STABLE,
                    updatedAt = now,
                    displayText = newSummary,
                )
            }
            // updateIfActive returns false when the row stopped being active. It then stays out of
            // applied and counts as pending for this run.
            val won = deps.canonicalDao.updateIfActive(updated)
            if (won) {
                // The changed row is queued for sync again.
                if (!staysOnDevice(updated)) {
                    // Rows kept on device are never queued.
                    deps.syncStateDao.upsertState(OnlineSyncState(fresh.id))
                }
                applied[fresh.id] = r
            }
        }
    }

    // --- duplicates ----------------------------------------------------------

    /**
     * Rows the server marked as duplicates of each other are grouped; within
     * a group of the same subject and section the best row is kept and the
     * others retire, unless a negation or a number differs.
     */
    private suspend fun supersedeDuplicates(deps: CleanupDeps, outcome: Outcome, now: Long): Int {
        var retired = 0
        val hostName = deps.hostName()
        val classified = outcome.applied.keys
        val parent = HashMap<String, String>()
        // Union-find without path compression. getOrPut makes every id seen its own root first.
        fun find(x: String): String { var r = x; while (true) { val p = parent.getOrPut(r) { r }; if (p == r) return r; r = p } }
        for ((aId, r) in outcome.applied) {
            val bId = r.duplicate_of
            // Links to a blank id, to the row itself, or to a row not applied in this run are
            // ignored.
            if (bId.isNullOrBlank() || bId == aId || bId !in classified) continue
            parent[find(aId)] = find(bId)
        }
        val groups = classified
            .filter { parent.containsKey(it) }
            .groupBy { find(it) }
        for ((_, ids) in groups) {
            val group = ids.mapNotNull { deps.canonicalDao.findById(it) }.filter { it.status == CanonicalStatus.ACTIVE }
            val sample = group.firstOrNull() ?: continue
            val section = MemorySections.sectionOf(sample)
            val who = MemoryKey.subject(sample.subject, hostName)
            // Only rows sharing the first row's section and subject key are compared. Other group
            // members are left alone.
            val items = group.filter { MemorySections.sectionOf(it) == section && MemoryKey.subject(it.subject, hostName) == who }
            if (items.size < 2) continue
            // Keeper order: highest confidence, then newest, then lowest id, so the choice is
            // stable.
            val keeper = items.sortedWith(compareByDescending<CanonicalMemory> { it.confidence }
                .thenByDescending { it.createdAt }
                .thenBy { it.id }).first()
            val keeperText = MemoryPhrasing.screenText(keeper) ?: keeper.summary
            for (loser in items) {
                if (loser.id == keeper.id) continue
                val loserText = MemoryPhrasing.screenText(loser) ?: loser.summary
                if (!MemoryDuplicates.sameNegationsAndNumbers(loserText, keeperText)) continue
                if (MemoryPhrasing.isFamilyEntered(loser.predicate)) continue
                deps.store.retire(loser, keeper.id, now, Actor.SYSTEM, "superseded: duplicate")
                retired++
            }
        }
        return retired
    }

    // --- safety net ----------------------------------------------------------

    /**
     * Whether [m] may expire. Rows created at or after the cutoff may; of older
     * rows, sensitive ones never do, the others only when hidden, classified
     * short, kept on device, given up on, or a dated temporary episode.
     */
    internal fun mayExpire(
        m: CanonicalMemory,
        classifiedShort: Set<String>,
        cutoff: Long,
        givenUp: Set<String> = emptySet(),
    ): Boolean {
        // Rows created since the first run may always expire, sensitive ones included.
        if (m.createdAt >= cutoff) return true
        if (m.sensitivity == Sensitivity.SENSITIVE) return false
        return MemorySections.sectionOf(m) == MemorySection.HIDDEN ||
            m.id in classifiedShort ||
            staysOnDevice(m) ||
            m.id in givenUp ||
            (m.type == MemoryType.EPISODIC && m.stability == Stability.TEMPORARY && m.eventDate != null)
    }

    internal fun givenUpIds(state: CleanupState): Set<String> =
        state.misses().filterValues { it >= MAX_MISSES }.keys

    private suspend fun expireShort(deps: CleanupDeps, now: Long, cutoff: Long): Int {
        val classifiedShort = deps.state.classifiedShort()
        val givenUp = givenUpIds(deps.state)
        var expired = 0
        for (m in deps.canonicalDao.allActive()) {
            if (MemorySections.sectionOf(m) != MemorySection.SHORT) continue
            if (!mayExpire(m, classifiedShort, cutoff, givenUp)) continue
            // Strictly more than 28 days; a row of exactly 28 days stays.
            if (ageInDays(m, now) > 28L) {
                deps.store.forgetItem(m.id, "expired: cleanup window 28d", Actor.SYSTEM)
                expired++
            }
        }
        return expired
    }

    // --- birthdays -----------------------------------------------------------

    private suspend fun fetchBirthdays(deps: CleanupDeps): Int {
        val before = deps.store.activeSourceRows().size
        try {
            deps.birthdays()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failing birthday fetch does not stop the cleanup.
            Log.w(TAG, "birthdays failed: ${e.javaClass.simpleName}")
        }
        // Only the net growth is reported. Rows removed during the fetch could make the difference
        // negative.
        return (deps.store.activeSourceRows().size - before).coerceAtLeast(0)
    }

    // --- resync --------------------------------------------------------------

    /**
     * Queues every active row for sync again, plus every inactive row that has
     * not been synced yet. Rows that stay on the device are skipped. Returns
     * how many rows were queued.
     */
    private suspend fun requeueEverything(deps: CleanupDeps): Int {
        var ensured = 0
        for (m in deps.canonicalDao.allActive()) {
            if (!staysOnDevice(m)) {
                deps.syncStateDao.upsertState(OnlineSyncState(m.id))
                ensured++
            }
        }
        for (m in deps.canonicalDao.allNotActive()) {
            if (!staysOnDevice(m)) {
                val existing = deps.syncStateDao.get(m.id)
                // Inactive rows already synced are not queued again.
                if (existing == null || !existing.synced) {
                    deps.syncStateDao.upsertState(OnlineSyncState(m.id))
                    ensured++
                }
            }
        }
        return ensured
    }
}
