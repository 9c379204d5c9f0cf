package com.pritevo.app.agenda

/**
 * Stores agenda items and queries them back.
 */
interface AgendaRepository {
    /**
     * Capture an item from a natural-language statement.
     */
    suspend fun capture(naturalLanguage: String): AgendaItem

    /**
     * Store an item with a *known* date, without natural-language parsing. An [endEpochMillis]
     * and [departureEpochMillis] are optional.
     */
    suspend fun captureAt(
        title: String,
        whenEpochMillis: Long,
        endEpochMillis: Long? = null,
        departureEpochMillis: Long? = null,
    ): AgendaItem

    /**
     * Set a known end time on an item already in the agenda and return the updated item;
     * `null` if no item matches [query].
     */
    suspend fun updateEnd(
        query: String,
        endEpochMillis: Long,
        departureEpochMillis: Long? = null,
    ): AgendaItem?

    /**
     * Query the stored items matching [query].
     */
    suspend fun recall(query: String): List<AgendaItem>

    /** Remove the items matching [query]. */
    suspend fun remove(query: String)

    /**
     * Stored items with a date that are due within [withinDays].
     */
    suspend fun upcoming(withinDays: Int = 1): List<AgendaItem>
}
