package com.pritevo.app.shield

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A sender the user blocked. */
@Entity(tableName = "blocked_contacts")
data class BlockedContact(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    /** The blocked sender/phone — the display and attribution key. */
    val senderName: String,
    /** The resolved phone number, for exact SMS match. May be blank. */
    val senderPhone: String = "",
    /** "SMS" or a messaging channel name. */
    val channel: String = "",
    val blockedAt: Long = System.currentTimeMillis()
)
