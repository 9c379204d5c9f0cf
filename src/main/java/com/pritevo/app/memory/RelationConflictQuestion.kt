package com.pritevo.app.memory

/**
 * Maakt van een [RelationConflicts.Conflict] een vraag die beide relatiesoorten
 * voorlegt en vraagt of de nieuwste klopt, in plaats van er een te kiezen.
 */
object RelationConflictQuestion {

    fun phrase(conflict: RelationConflicts.Conflict): String {
        val name = conflict.displayName
        val others = conflict.others
            .map { it.objectValue.trim() }
            .filter(String::isNotEmpty)
        // Three values a, b, c give "a, b en c", and one value gives just "a".
        val othersClause = when (others.size) {
            0 -> ""
            1 -> others.single()
            else -> others.dropLast(1).joinToString(", ") + " en " + others.last()
        }
        val newClause = conflict.newest.objectValue.trim()
        // The question asks only about the newest value; the others appear only in the statement.
        return "Ik heb twee dingen over $name staan: dat $name $newClause is, en dat $name $othersClause is. " +
            "Klopt het dat $name $newClause is?"
    }
}
