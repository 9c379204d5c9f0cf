package com.pritevo.app.memory

import java.time.Instant
import java.time.LocalDate
import java.time.MonthDay
import java.time.ZoneId
import java.time.temporal.ChronoUnit

private const val FAMILY_ROSTER_CEILING = 25
private const val LONG_TERM_CAP = 5
private const val LONG_TERM_WINDOW_DAYS = 30
private const val RELATION_DETAIL_LIMIT = 3
private const val SHORT_TERM_CAP = 8
/**
 * Fourteen days in milliseconds, 1,209,600,000, held as a Long.
 */
private const val SHORT_TERM_WINDOW_MILLIS = 14L * 24 * 60 * 60 * 1000

class MemoryRetriever(
    private val canonicalDao: CanonicalMemoryDao,
    private val personDao: PersonDao,
    private val commitmentDao: CommitmentDao,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val embedder: ((String) -> List<Float>?)? = null
) {
    suspend fun buildContext(
        currentTurnText: String,
        ageBand: String,
        memoryLimit: Int = 6,
        today: LocalDate = LocalDate.now(),
        nowMillis: Long = System.currentTimeMillis()
    ): MemoryContext {
        val t0 = System.currentTimeMillis()
        // Requests are clamped to 3..8 memories, so 10 becomes 8 and 0 becomes 3.
        val boundedLimit = memoryLimit.coerceIn(3, 8)

        val now = clock()

        // ── 1. Build relation details ─────────────────────────────────────────
        val relationDetail = buildRelationDetail()

        // ── 2. Rank general memories ──────────────────────────────────────────
        // Memories about people shown in relation detail are skipped, to prevent double-injection
        val stableNamesInDetail = relationDetail.map { it.name }.toSet()
        val personIdsInDetail = personDao.all()
            .filter { it.displayName in stableNamesInDetail }
            .map { it.id }
            .toSet()
        println("MemoryTiming: buildRelationDetail took ${System.currentTimeMillis() - t0}ms")

        val tEmbed = System.currentTimeMillis()
        val turnEmbedding = embedder?.invoke(currentTurnText)
        println("MemoryTiming: embedder invocation (incl. dispatch) took ${System.currentTimeMillis() - tEmbed}ms")

        // This drops only memories about the people named in relation detail.
        val stableCandidates = canonicalDao.allActiveRetrievable().filter { memory ->
            // Include only: personal prefs OR episodic memories without a concrete date
            val isStable = memory.namespace == "personal.preferences" ||
                (memory.namespace == "episodic.events" && memory.eventDate == null)
            isStable
        }.filter { memory ->
            memory.personId == null || memory.personId !in personIdsInDetail
        }

        // Each candidate is scored once per comparison inside the sort, so scoring must not depend
        // on call order.
        val rankedMemories: List<MemorySummary> = stableCandidates
            .sortedByDescending { score(it, currentTurnText, turnEmbedding, now) }
            .take(boundedLimit)
            .map { MemorySummary(it.summary, it.type.name, it.confidence) }

        // ── 4. Pick ONE open commitment (appointment only) ────────────────────
        val openCommitment: CommitmentSummary? = commitmentDao.openOnes()
            .firstOrNull { it.kind == CommitmentKind.APPOINTMENT }
            ?.let { CommitmentSummary(it.description, it.dueAt?.let { d -> toIsoDate(d) }) }

        // ── 5. Family roster (people with a relationship memory) ─────────────
        val familyRoster = buildFamilyRoster()

        // ── 5b. Dynamic long-term dates for the next ~31 days ────────────────
        val longTermDates = buildLongTermDates(today)

        // ── 5c. Recent and upcoming events within two weeks (max 8) ──────────
        val recentEvents = buildRecentEvents(nowMillis)

        return MemoryContext(
            ageBand,
            familyRoster,
            relationDetail,
            rankedMemories,
            longTermDates,
            recentEvents,
            openCommitment
        )
    }

    /** People with a relationship memory, taken from at most the first 25 people for context budget. */
    suspend fun buildFamilyRoster(): List<FamilyRosterEntry> {
        val people = personDao.all()
        return people.take(FAMILY_ROSTER_CEILING).mapNotNull { person ->
            val memories = canonicalDao.findActiveByPerson(person.id)
            val relMem = memories.firstOrNull { it.type == MemoryType.RELATIONSHIP }
                ?: return@mapNotNull null
            FamilyRosterEntry(
                person.displayName,
                relMem.objectValue ?: return@mapNotNull null,
                person.relationCategory.name
            )
        }
    }

    /** Build rich detail for the top-3 people scored by importance and recency. */
    suspend fun buildRelationDetail(): List<RelationDetailEntry> {
        val people = personDao.all()
        val now = clock()
        return people
            .mapNotNull { person ->
                val active = canonicalDao.findActiveByPerson(person.id)
                val relMem = active.firstOrNull { it.type == MemoryType.RELATIONSHIP } ?: return@mapNotNull null
                // maxOf cannot throw here, because finding relMem proves that active is non-empty.
                val recency = active.maxOf { m -> recencyScore(m.lastConfirmedAt, now) }
                // Importance is summed, so people with many memories rank above people with a few
                // highly rated ones.
                val importance = active.sumOf { it.importance.toDouble() }
                val latestEpisodic = active
                    .filter { it.type == MemoryType.EPISODIC }
                    .maxByOrNull { it.lastConfirmedAt }
                    ?.summary ?: relMem.summary
                Triple(
                    person,
                    importance + recency,
                    RelationDetailEntry(person.displayName, relMem.objectValue, latestEpisodic)
                )
            }
            .sortedByDescending { it.second }
            .take(RELATION_DETAIL_LIMIT)
            .map { it.third }
    }

    private fun recencyScore(lastConfirmedAt: Long, now: Long): Double {
        // Future timestamps clamp to age 0. The score halves at 30 days (1/(1+1) = 0.5) and is
        // 0.25 at 90 days.
        val ageDays = ((now - lastConfirmedAt).coerceAtLeast(0L).toDouble()) / (1000.0 * 60 * 60 * 24)
        return 1.0 / (1.0 + ageDays / 30.0)
    }

    private fun score(memory: CanonicalMemory, currentTurnText: String, turnEmbedding: List<Float>?, now: Long): Double {
        val memoryEmbedding = memory.embedding
        val semanticRelevance = if (turnEmbedding != null && memoryEmbedding != null) {
            val sim = MemoryEmbedder.cosineSimilarity(
                turnEmbedding.toFloatArray(),
                memoryEmbedding.toFloatArray()
            )
            ((sim + 1f) / 2f)
        } else null
        // Fallback: plain token overlap
        val turnWords = normalizeWords(currentTurnText)
        val scopeWords = normalizeWords(memory.summary) + memory.tags.flatMap { normalizeWords(it) }
        val overlap = if (turnWords.isNotEmpty() && scopeWords.isNotEmpty()) {
            // Overlap counts against the turn's own word count, so 2 matches out of 4 turn words
            // gives 0.5, whatever the summary length.
            turnWords.intersect(scopeWords.toSet()).size.toDouble() / turnWords.size
        } else 0.0
        val semanticOrOverlap = semanticRelevance?.toDouble() ?: overlap
        val recency = recencyScore(memory.lastConfirmedAt, now)
        val sensPenalty = if (memory.sensitivity == Sensitivity.SENSITIVE) 1.0 else 0.0
        val stalePenalty = if (memory.validUntil != null && memory.validUntil < now) 1.0 else 0.0
        // Weights on positive signals total 0.78. A sensitive and stale memory loses up to 0.35.
        return 0.48 * semanticOrOverlap + 0.12 * memory.importance + 0.10 * memory.confidence +
            0.08 * recency - 0.20 * sensPenalty - 0.15 * stalePenalty
    }

    /** Return days until the given "MM-DD" date recurs (0 = today). */
    private fun daysUntilNextOccurrence(monthDay: String, today: LocalDate): Int {
        val parts = monthDay.split("-")
        val month = parts[0].toInt()
        val day = parts[1].toInt()
        // monthDay must be a valid "MM-DD". Otherwise split, toInt or MonthDay.of throws.
        // A leap day falls on Feb 28 in non-leap years.
        var candidate = MonthDay.of(month, day).atYear(today.year)
        // A date already passed this year rolls to next year. On Dec 20, "01-05" gives 16 days.
        if (candidate.isBefore(today)) {
            candidate = MonthDay.of(month, day).atYear(today.year + 1)
        }
        return ChronoUnit.DAYS.between(today, candidate).toInt()
    }

    /** Load all active long_term.dates memories and surface those within the next 31 days. */
    private suspend fun buildLongTermDates(today: LocalDate): List<LongTermDateEntry> {
        val dateNamespace = canonicalDao.activeByNamespace("long_term.dates")
        return dateNamespace
            .mapNotNull { memory ->
                val md = memory.recurringMonthDay ?: return@mapNotNull null
                if (!memory.retrievalEnabled) return@mapNotNull null
                Triple(memory, md, daysUntilNextOccurrence(md, today))
            }
            .filter { (_, _, days) -> days in 0..LONG_TERM_WINDOW_DAYS }
            .sortedBy { (_, _, days) -> days }
            .take(LONG_TERM_CAP)
            .map { (memory, md, days) ->
                LongTermDateEntry(memory.summary, md, days)
            }
    }

    /** Load dated episodic events and commitments within two weeks of now (max 8). */
    private suspend fun buildRecentEvents(nowMillis: Long): List<RecentEventEntry> {
        // SHORT_TERM_WINDOW_MILLIS (14 days) applies on both sides of now.

        // Episodic events with a concrete event_date
        val datedEpisodic = canonicalDao.activeByNamespace("episodic.events")
            .filter { it.retrievalEnabled }
            .mapNotNull { m -> m.eventDate?.let { date -> m.summary to date } }
            .filter { (_, date) -> Math.abs(date - nowMillis) <= SHORT_TERM_WINDOW_MILLIS }

        // Commitments with due dates
        val appointments = commitmentDao.between(nowMillis - SHORT_TERM_WINDOW_MILLIS, nowMillis + SHORT_TERM_WINDOW_MILLIS)
            .mapNotNull { c -> c.dueAt?.let { date -> c.description to date } }

        // Upcoming items are kept first, then the most recent past ones, up to 8, listed in date order.
        return (datedEpisodic + appointments)
            .sortedWith(compareBy({ it.second < nowMillis }, { Math.abs(it.second - nowMillis) }))
            .take(SHORT_TERM_CAP)
            .sortedBy { it.second }
            .map { (desc, date) ->
                val iso = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate().toString()
                val isPast = date < nowMillis
                RecentEventEntry(desc, iso, isPast)
            }
    }

    private fun normalizeWords(text: String): List<String> =
        text.lowercase().split(Regex("\\W+")).filter { it.length > 2 }

    private fun toIsoDate(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).atZone(ZoneId.of("Europe/Amsterdam")).toLocalDateTime().toString()
}
