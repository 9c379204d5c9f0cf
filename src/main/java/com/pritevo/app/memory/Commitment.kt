/*
 * Room entity for one commitment: its description, kind, state, and optional due, end and
 * completion times.
 */
package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Inserting a row whose id already exists replaces that row.
 */
@Entity(tableName = "commitment")
data class Commitment(
    @PrimaryKey val id: String,
    val description: String,
    val dueAt: Long? = null,
    val kind: CommitmentKind,
    val sourceMemoryId: String? = null,
    val state: CommitmentState,
    val createdAt: Long,
    val completedAt: Long? = null,
    val endAt: Long? = null,
)
