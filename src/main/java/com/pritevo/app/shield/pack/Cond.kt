/*
 * All and AnyOf combine child conditions, and Lit reads one flag by index. show renders the tree
 * as quoted literal text, joined by & or | inside parentheses. An empty All holds and an empty
 * AnyOf fails.
 */
package com.pritevo.app.shield.pack

// Condition over an already-computed hit mask.
sealed interface Cond {
    fun holds(hits: BooleanArray): Boolean
    fun show(literals: List<String>): String

    class All(val items: List<Cond>) : Cond {
        override fun holds(hits: BooleanArray) = items.all { it.holds(hits) }
        override fun show(literals: List<String>) = items.joinToString(" & ", "(", ")") { it.show(literals) }
    }
    class AnyOf(val items: List<Cond>) : Cond {
        override fun holds(hits: BooleanArray) = items.any { it.holds(hits) }
        override fun show(literals: List<String>) = items.joinToString(" | ", "(", ")") { it.show(literals) }
    }
    class Lit(val id: Int) : Cond {
        /**
         * The id must be a valid index into both the hits array and the literals list, or the
         * lookup throws.
         */
        override fun holds(hits: BooleanArray) = hits[id]
        override fun show(literals: List<String>) = "\"${literals[id]}\""
    }
}
