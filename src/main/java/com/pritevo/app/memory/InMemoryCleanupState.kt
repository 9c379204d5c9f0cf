/*
 * Holds cleanup progress in plain fields: a cutoff fixed on first set, a done flag, sets of
 * classified ids and per-id miss counts.
 */
package com.pritevo.app.memory

/** In-memory [CleanupState]; de toestand gaat verloren bij herstart. */
class InMemoryCleanupState : CleanupState {
    private var cut: Long? = null
    private var done = false
    private val allClassified = mutableSetOf<String>()
    private val shortClassified = mutableSetOf<String>()
    private val missCounts = mutableMapOf<String, Int>()

    override val isDone: Boolean get() = done

    override fun markDone() { done = true }

    override fun classified(): Set<String> = allClassified.toSet()

    override fun classifiedShort(): Set<String> = shortClassified.toSet()

    /**
     * Ids in short are added only to the short set, not to the full classified set.
     */
    override fun record(classified: Collection<String>, short: Collection<String>) {
        allClassified += classified
        shortClassified += short
    }

    override fun cutoff(): Long? = cut

    /**
     * The first call stores now and returns it, and later calls return that value, e.g. 100 then
     * 200 both give 100.
     */
    override fun setCutoffIfUnset(now: Long): Long =
        cut ?: now.also { cut = it }

    override fun misses(): Map<String, Int> = missCounts.toMap()

    override fun recordMisses(ids: Collection<String>) {
        for (id in ids) {
            missCounts[id] = (missCounts[id] ?: 0) + 1
        }
    }
}
