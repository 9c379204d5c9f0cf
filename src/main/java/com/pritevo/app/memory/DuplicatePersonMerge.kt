package com.pritevo.app.memory

/**
 * Plans the merge of person rows that stand for one person: rows whose names share a
 * [PersonNameKey] form a group. Each group keeps the person paired through the care circle, else
 * the oldest; the others are removed. Names without a key never group.
 */
object DuplicatePersonMerge {
    /** One person row; [paired] is true when a CIRCLE_PAIRING fact points at it. */
    data class PersonRow(
        val id: String,
        val displayName: String,
        val createdAt: Long,
        val paired: Boolean,
    )

    data class Group(val keep: PersonRow, val remove: List<PersonRow>)

    fun plan(rows: List<PersonRow>): List<Group> = rows
        .groupBy { PersonNameKey.of(it.displayName) }
        .filter { (key, same) -> key.isNotEmpty() && same.size > 1 }
        .values
        .map { same ->
            // Paired first, then the oldest; equal rows keep their input order.
            val keep = same.sortedWith(
                compareByDescending<PersonRow> { it.paired }.thenBy { it.createdAt },
            ).first()
            Group(keep, same.filter { it.id != keep.id })
        }
}
