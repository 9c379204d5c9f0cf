/*
 * Room row for a grocery list, whose send columns markSent fills and whose archivedAt archiveList
 * sets.
 */
package com.pritevo.app.grocery

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * insertList returns the row id that Room generates for this autoGenerate key.
 */
@Entity(tableName = "grocery_lists")
data class GroceryList(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String = "Boodschappenlijstje",
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "active",
    val sentToFamily: Boolean = false,
    val sentToMemberId: String? = null,
    val sentAt: Long? = null,
    /** null = actieve lijst; gevuld = gearchiveerd */
    val archivedAt: Long? = null,
)
