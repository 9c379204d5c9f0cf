/*
 * Room row for one entry on a grocery list, tied by listId to a grocery_lists row; id 0 lets Room
 * generate the key, and addedAt orders getItems.
 */
package com.pritevo.app.grocery

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE removes items with their list, and the listId index serves lookups by list.
 */
@Entity(
    tableName = "grocery_items",
    foreignKeys = [
        ForeignKey(
            entity = GroceryList::class,
            parentColumns = ["id"],
            childColumns = ["listId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["listId"])],
)
data class GroceryItem(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val listId: Int,
    val name: String,
    val quantity: String = "",
    val checked: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
)
