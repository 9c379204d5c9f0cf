package com.pritevo.app.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One immutable ledger line: WHO changed WHAT, and the policy version in force. */
@Entity(tableName = "memory_audit")
public data class MemoryAuditEntry(
    @PrimaryKey public val id: String,
    public val at: Long,
    public val action: AuditAction,
    public val memoryId: String,
    public val actor: Actor,
    public val reason: String,
    public val policyVersion: String,
)
