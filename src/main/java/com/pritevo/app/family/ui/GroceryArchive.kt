package com.pritevo.app.family.ui

import com.pritevo.app.family.net.GroceryListDto

/**
 * Zuivere regels voor het boodschappen-archief: `archived`-lijsten met een retentie van
 * 14 dagen.
 */
object GroceryArchive {
    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The L suffix keeps now - KEEP_MS in Long.
     */
    const val KEEP_MS = 14L * 24 * 60 * 60 * 1000 // retentie 14 dagen

    /** `archived`-lijsten binnen retentie, nieuwste eerst — leest `archivedAt`, fallback `sentAt`. */
    fun archived(lists: List<GroceryListDto>, now: Long): List<GroceryListDto> {
        // A list archived exactly at the cutoff is still kept (>=).
        val cutoff = now - KEEP_MS
        return lists
            .filter { it.status == "archived" && (it.archivedAt ?: it.sentAt) >= cutoff }
            .sortedByDescending { it.archivedAt ?: it.sentAt }
    }
}
