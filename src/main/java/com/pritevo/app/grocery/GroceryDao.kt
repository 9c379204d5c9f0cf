/*
 * Room data access for grocery lists and their items, all suspend calls except one Flow. A list is
 * active while archivedAt is null and becomes archived once archiveList stamps it, and archived
 * lists come back newest first. Items belong to a list through listId, so callers fetch a list
 * first and pass its id to the item calls.
 */
package com.pritevo.app.grocery

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroceryDao {
    /**
     * Nothing makes archivedAt unique, so if several rows are unarchived the returned one is
     * unspecified; with no such rows the result is null.
     */
    @Query("SELECT * FROM grocery_lists WHERE archivedAt IS NULL LIMIT 1")
    suspend fun getActiveList(): GroceryList?

    @Query("SELECT * FROM grocery_lists WHERE archivedAt IS NOT NULL ORDER BY archivedAt DESC")
    suspend fun getArchivedLists(): List<GroceryList>

    @Insert
    suspend fun insertList(list: GroceryList): Long

    /**
     * Sets all three send columns in one update; now defaults to the current epoch milliseconds.
     */
    @Query("UPDATE grocery_lists SET sentToFamily = 1, sentToMemberId = :memberId, sentAt = :now WHERE id = :listId")
    suspend fun markSent(listId: Int, memberId: String, now: Long = System.currentTimeMillis())

    @Query("UPDATE grocery_lists SET archivedAt = :now WHERE id = :listId")
    suspend fun archiveList(listId: Int, now: Long = System.currentTimeMillis())

    /**
     * Deletes the list row; its items go with it through the foreign key's ON DELETE CASCADE.
     */
    @Query("DELETE FROM grocery_lists WHERE id = :listId")
    suspend fun deleteList(listId: Int)

    @Query("SELECT * FROM grocery_items WHERE listId = :listId ORDER BY addedAt ASC")
    suspend fun getItems(listId: Int): List<GroceryItem>

    @Insert
    suspend fun insertItem(item: GroceryItem): Long

    @Insert
    suspend fun insertItems(items: List<GroceryItem>)

    @Query("UPDATE grocery_items SET checked = 1 WHERE id = :itemId")
    suspend fun checkItem(itemId: Int)

    @Query("UPDATE grocery_items SET checked = 0 WHERE id = :itemId")
    suspend fun uncheckItem(itemId: Int)

    @Query("DELETE FROM grocery_items WHERE id = :itemId")
    suspend fun deleteItem(itemId: Int)

    @Query("UPDATE grocery_items SET quantity = :quantity WHERE id = :itemId")
    suspend fun updateQuantity(itemId: Int, quantity: String)

    @Query("DELETE FROM grocery_items WHERE listId = :listId")
    suspend fun clearItems(listId: Int)

    /**
     * Counts only unchecked items, so a fully ticked list gives 0.
     */
    @Query("SELECT COUNT(*) FROM grocery_items WHERE listId = :listId AND checked = 0")
    suspend fun getPendingCount(listId: Int): Int

    /**
     * Counts every item, checked or not, across all unarchived lists; Room re-emits the Flow when
     * either table changes.
     */
    @Query("SELECT COUNT(*) FROM grocery_lists INNER JOIN grocery_items ON grocery_items.listId = grocery_lists.id WHERE grocery_lists.archivedAt IS NULL")
    fun activeItemCountFlow(): Flow<Int>
}
