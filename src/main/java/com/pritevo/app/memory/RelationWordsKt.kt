@file:JvmName("RelationWordsKt")

package com.pritevo.app.memory

// Een losse relatie ("vader") die bij de relatie past toont alleen het woord; anders naam met relatie.
fun relationDisplay(name: String, relation: String, format: String = "%1\$s (%2\$s)"): String =
    if (RelationWords.bareRelationWord(name) != null && RelationWords.sameRelation(name, relation))
        /**
         * This keeps the caller's spelling: ("mama", "moeder") shows "Mama", not "Moeder".
         */
        name.trim().replaceFirstChar { it.uppercase() }
    else format.format(name, relation)
