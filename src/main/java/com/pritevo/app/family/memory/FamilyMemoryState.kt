/*
 * Snapshot of the household memory screen: one list per displayed section, the pending additions,
 * and counts of items that are hidden.
 */
package com.pritevo.app.family.memory

import com.pritevo.app.family.net.PendingMemoryAdd

data class FamilyMemoryState(
    val shortRecent: List<MemoryItem> = emptyList(),
    val relations: List<MemoryItem> = emptyList(),
    val familyFacts: List<MemoryItem> = emptyList(),
    val dates: List<MemoryItem> = emptyList(),
    val about: List<MemoryItem> = emptyList(),
    val hiddenCount: Int = 0,
    val pending: List<PendingMemoryAdd> = emptyList(),
    val healthHidden: Int = 0,
) {
    /**
     * Pending additions or a nonzero hidden count alone make this false.
     */
    val isEmpty: Boolean
        get() = shortRecent.isEmpty() && relations.isEmpty() && familyFacts.isEmpty() &&
            dates.isEmpty() && about.isEmpty() && pending.isEmpty() &&
            hiddenCount == 0 && healthHidden == 0
}
