package com.pritevo.app.memory

object RelationConflicts {

    data class Conflict(
        val displayName: String,
        val newest: CanonicalMemory,
        val others: List<CanonicalMemory>,
    )

    /**
     * @property toSupersede oudere feiten waarvan de relatiesoort gelijk is aan
     * die van het nieuwste feit voor dezelfde naam.
     * @property conflicts naamgroepen met meer dan één verschillende relatiesoort.
     */
    data class Plan(
        val toSupersede: List<CanonicalMemory>,
        val conflicts: List<Conflict>,
    )

    /**
     * Groepeert actieve `family_relation`-feiten per naam, nieuwste eerst, en
     * bundelt ze in blokken van gelijke relatiesoort ([RelationLabel.same]).
     * Eén blok: alles behalve het nieuwste wordt onder geschoven. Meerdere
     * blokken: een [Conflict] met het nieuwste feit van elk blok.
     */
    fun plan(memories: List<CanonicalMemory>): Plan {
        val active = memories.filter { it.status == CanonicalStatus.ACTIVE && it.predicate == "family_relation" }
        val toSupersede = mutableListOf<CanonicalMemory>()
        val conflicts = mutableListOf<Conflict>()

        /**
         * Names whose key is empty are left out entirely, so they are never superseded and never
         * reported.
         */
        for ((_, group) in active.groupBy { PersonNameKey.of(it.subject) }.filterKeys { it.isNotEmpty() }) {
            if (group.size < 2) continue
            // Newest first: each block's first element is its newest fact, and the first block
            // holds the overall newest.
            val ordered = group.sortedByDescending(CanonicalMemory::createdAt)
            val blocks = mutableListOf<MutableList<CanonicalMemory>>()
            for (memory in ordered) {
                // A fact joins the first block whose leading label is the same; labels are
                // compared only against that leading fact.
                val block = blocks.firstOrNull { block -> RelationLabel.same(block.first().objectValue, memory.objectValue) }
                if (block == null) blocks += mutableListOf(memory) else block += memory
            }
            if (blocks.size == 1) {
                toSupersede += blocks.single().drop(1)
            } else {
                // In a conflict group nothing is superseded, not even same-label duplicates.
                val newest = blocks.first().first()
                conflicts += Conflict(
                    displayName = newest.subject.trim(),
                    newest = newest,
                    others = blocks.drop(1).map { it.first() },
                )
            }
        }
        return Plan(toSupersede, conflicts)
    }
}
