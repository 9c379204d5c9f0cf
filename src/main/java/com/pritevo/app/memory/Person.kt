/*
 * Room entity for table person, where a string id keys two names, a relation category and two Long
 * timestamps.
 */
package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "person",
)
data class Person(
    @PrimaryKey val id: String,
    val displayName: String,
    val normalizedName: String,
    val relationCategory: RelationCategory = RelationCategory.OVERIG,
    val createdAt: Long,
    val updatedAt: Long,
)
