/*
 * Plain record tying a person id and memory id to a name, a RelationCategory and relation text.
 */
package com.pritevo.app.memory

data class RelationEntry(
    val personId: String,
    val memoryId: String,
    val name: String,
    val category: RelationCategory,
    val relationText: String,
)
