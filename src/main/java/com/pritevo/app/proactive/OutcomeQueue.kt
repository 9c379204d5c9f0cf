package com.pritevo.app.proactive

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Buffer van nog-niet-verzonden uitkomsten. Idempotent op `key`: dezelfde uitkomst twee keer
 * aanbieden voegt niets toe. De `seen`-set onthoudt ook al-verzonden sleutels.
 */
class OutcomeQueue(private val store: OutcomeStore) {

    private val lock = Any()
    /**
     * Stored fields unknown to QueueState are skipped instead of failing the decode and emptying
     * the queue.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param group groep waartoe deze uitkomst hoort; alleen de uitkomst met de hoogste [rank]
     *   per groep blijft in de wachtrij.
     * @param rank rang binnen [group]. Een gelijke of lagere rang dan de bekende wordt genegeerd;
     *   een hogere vervangt de eerdere uitkomst van die groep.
     */
    fun add(
        key: String,
        summary: String,
        eventAt: Long,
        now: Long,
        group: String? = null,
        rank: Int? = null,
    ): Boolean = synchronized(lock) {
        val state = load(now)
        // This check runs first, so a key is refused even after remove() or after its group was
        // replaced, until it ages out.
        if (state.seen.containsKey(key)) return false

        var items = state.items
        var finals = state.finals
        if (group != null && rank != null) {
            val entry = finals[group]
            // Equal rank is refused too, so on a tie the first arrival wins.
            if (entry != null && entry.rank >= rank) return false
            // Een hogere rang lost de eerdere uitkomst van dezelfde groep af.
            if (entry != null) items = items.filterNot { it.key == entry.key }
            // The group entry is stamped with now, so it expires with the cutoff. After 14 days a
            // lower rank is accepted again.
            finals = finals + (group to FinalEntry(rank, key, now))
        }

        // Past 500 items the earliest-inserted are dropped. Their keys stay in seen, so they
        // cannot be re-added.
        val next = state.copy(
            items = (items + QueuedOutcome(key, summary, eventAt)).takeLast(MAX_QUEUE),
            seen = state.seen.plus(key to now),
            finals = finals,
        )
        try {
            store.write(json.encodeToString(next))
        } catch (_: Throwable) {
            return false
        }
        true
    }

    /** Oudste eerst, maximaal [max]. */
    fun pending(now: Long, max: Int = MAX_BATCH): List<QueuedOutcome> = synchronized(lock) {
        load(now).items.sortedBy { it.eventAt }.take(max)
    }

    /** Verwijder na succesvolle flush. De `seen`-set blijft staan om herhalingen te weren. */
    fun remove(keys: Collection<String>) = synchronized(lock) {
        if (keys.isEmpty()) return@synchronized
        // Long.MIN_VALUE skips age pruning, so the state is written back unpruned.
        val state = load(Long.MIN_VALUE)
        save(state.copy(items = state.items.filterNot { keys.contains(it.key) }))
    }

    private fun load(now: Long): QueueState {
        // Corrupt data yields an empty state, and the next save overwrites it. Read errors propagate.
        val text = store.read()
        val raw = try {
            text?.let { json.decodeFromString<QueueState>(it) }
        } catch (_: Throwable) {
            null
        } ?: QueueState()
        // Long.MIN_VALUE: niets wegfilteren op leeftijd.
        if (now == Long.MIN_VALUE) return raw
        // Example: 14 days is 1,209,600,000 ms, so cutoff = now − 1,209,600,000.
        val cutoff = now - MAX_AGE_MS
        return raw.copy(
            items = raw.items.filter { it.eventAt >= cutoff },
            seen = raw.seen.filterValues { it >= cutoff },
            finals = raw.finals.filterValues { it.at >= cutoff },
        )
    }

    private fun save(state: QueueState) {
        try {
            store.write(json.encodeToString(state))
        } catch (_: Throwable) {
            // Opslaan mislukt: stil negeren.
        }
    }

    companion object {
        // 14 dagen.
        const val MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000
        const val MAX_BATCH = 50
        private const val MAX_QUEUE = 500
    }
}
