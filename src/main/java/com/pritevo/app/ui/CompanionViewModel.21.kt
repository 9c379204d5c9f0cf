package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.grocery.GroceryAddResult
import com.pritevo.app.grocery.GroceryList
import com.pritevo.app.grocery.addGroceryItems

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    internal val ctx: Application = application

    private companion object

    // Applies the grocery actions carried by a companion reply and returns a message
    // to show the user, or null when nothing needs to be said.
    internal suspend fun applyGroceryActions(reply: CompanionReply, userText: String): String? {
        if (!featureFlags.groceryEnabled) return null

        // Grocery adds → return a confirmation built from what was actually written.
        if (reply.groceryItems.isNotEmpty()) {
            // An exception counts as nothing written, so it ends in the add-failed message.
            val r = runCatching { addGroceryItemsReporting(reply.groceryItems) }
                .getOrDefault(GroceryAddResult(emptyList(), emptyList()))
            val sep = str(R.string.companion_and_separator)
            val mergedPart = r.merged.joinToString(sep) {
                str(R.string.companion_grocery_merged_item, it.first, it.second)
            }
            // Branch order matters: merged-only, merged plus added, nothing written (lists the
            // requested names as failed), and a plain add returns null.
            return when {
                r.merged.isNotEmpty() && r.added.isEmpty() -> "$mergedPart."
                r.merged.isNotEmpty() -> str(R.string.companion_grocery_merged_and_added,
                    mergedPart, r.added.joinToString(sep))
                r.added.isEmpty() -> str(R.string.companion_grocery_add_failed,
                    reply.groceryItems.joinToString(sep) { it.productName })
                else -> null   // plain "added" case
            }
        }

        // Clear-all intent.
        if (reply.groceryClear) {
            // Failures are ignored and nothing is reported.
            runCatching { clearGroceryList() }
            return null
        }

        // Remove intent — a "remove X" should never silently succeed
        // when the item isn't on the list.
        reply.groceryRemove?.let { entity ->
            val removed = runCatching { removeGroceryItem(entity, reply.groceryRemoveQuantity) }.getOrDefault(false)
            return if (!removed) str(R.string.companion_grocery_not_on_list, entity) else null
        }

        // Only one intent is handled per reply: adds win over clear, remove, update and the
        // offline heuristic.
        reply.groceryUpdate?.let { update ->
            val updated = runCatching { updateGroceryItem(update) }.getOrDefault(false)
            return if (!updated) str(R.string.companion_grocery_update_not_on_list, update.productName) else null
        }

        // Free-text parsing runs only for offline replies that carried no structured grocery
        // action.
        if (reply.isOffline) {
            runCatching { addHeuristicGroceryItems(userText) }
        }
        return null
    }

    // Add the grocery items to the active list (creating one if needed) and report what was merged vs added.
    internal suspend fun addGroceryItemsReporting(items: List<StructuredGroceryItem>): GroceryAddResult {
        val dao = NareaDatabase.get(ctx).groceryDao()
        var list = dao.getActiveList()
        // Insert a fresh list, then re-read it to get its id.
        if (list == null) {
            dao.insertList(GroceryList())
            list = dao.getActiveList()
        }
        // If no list exists even after the insert, the empty result makes the caller report every
        // item as failed.
        val listId = list?.id ?: return GroceryAddResult(emptyList(), emptyList())
        return addGroceryItems(dao, listId, items)
    }

}
