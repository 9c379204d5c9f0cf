package com.pritevo.app.grocery

import com.pritevo.app.companion.StructuredGroceryItem
import kotlin.math.floor

/** Normalized key used to match an incoming structured item to an existing list row. */
fun groceryKey(name: String): String =
    name.lowercase().trim()
        .removePrefix("de ").removePrefix("het ").removePrefix("een ")
        .removePrefix("the ").removePrefix("a ").removePrefix("an ")
        .trim()

/** Human quantity string for a structured item, e.g. "2 stuks" or "500 gram". */
private fun displayQuantity(item: StructuredGroceryItem): String =
    item.unit?.trim().orEmpty().let { unit ->
        if (unit.isNotEmpty()) "${item.quantityString()} $unit" else item.quantityString()
    }

/** Renders a quantity without a spurious ".0" for whole numbers. */
private fun formatQuantity(q: Double): String =
    if (q == floor(q)) q.toInt().toString() else q.toString()

/**
 * Reads the leading number off a stored quantity string ("3 stuks" -> 3.0).
 * Treats an unparseable string as a quantity of one.
 */
private fun leadingQuantity(display: String): Double =
    Regex("""-?\d+(?:[.,]\d+)?""").find(display)
        ?.value
        ?.replace(',', '.')
        ?.toDoubleOrNull()
        ?: 1.0

/**
 * Adds the recognized items to the given list. Items whose normalized name matches an
 * existing unchecked row increment that row's numeric quantity instead of inserting a duplicate;
 * a row already checked off stays bought and the item gets a row of its own.
 * Returns the names newly added and the (name, new quantity) pairs merged.
 */
suspend fun GroceryDao.addGroceryItems(
    listId: Int,
    items: List<StructuredGroceryItem>,
): GroceryAddResult {
    // When several stored rows share a key, the later row wins and is the only one merged into.
    val existingByKey = getItems(listId).filterNot { it.checked }.associateBy { groceryKey(it.name) }
    val incoming = items.filter { it.productName.isNotBlank() }
    // Collapse duplicates within this batch itself, keeping first occurrence.
    val deduped = incoming.distinctBy { groceryKey(it.productName) }
    // A batch with only blank names returns before any database write.
    if (deduped.isEmpty()) return GroceryAddResult(emptyList(), emptyList())

    val newOnes = mutableListOf<GroceryItem>()
    val merged = mutableListOf<Pair<String, String>>()
    for (item in deduped) {
        val match = existingByKey[groceryKey(item.productName)]
        if (match == null) {
            newOnes += GroceryItem(
                listId = listId,
                name = item.productName,
                quantity = displayQuantity(item),
            )
        } else {
            // Stored quantity plus incoming quantity: "3 stuks" plus 2 gives 5. A stored quantity
            // with no number counts as 1.
            val total = leadingQuantity(match.quantity) + item.quantity
            // The stored unit wins over the incoming one, and no conversion is done.
            val unit = match.quantity.substringAfter(' ', "").trim().ifEmpty { null }
                ?: item.unit?.trim()?.ifEmpty { null }
            val display = formatQuantity(total) + (unit?.let { " $it" } ?: "")
            updateQuantity(match.id, display)
            merged += item.productName to display
        }
    }
    // Merged rows are already updated before this insert runs.
    if (newOnes.isNotEmpty()) insertItems(newOnes)
    return GroceryAddResult(added = newOnes.map { it.name }, merged = merged)
}

/**
 * Removes one matching item. If [quantity] is given and the row holds more, its count
 * is decremented instead. Returns true if a change was made.
 */
suspend fun GroceryDao.removeGroceryItem(
    listId: Int,
    productName: String,
    quantity: Int? = null,
): Boolean {
    // Only the first row with a matching key is touched.
    val match = getItems(listId).firstOrNull { groceryKey(it.name) == groceryKey(productName) }
        ?: return false
    // With a null, zero or negative quantity the whole row is deleted.
    if (quantity != null && quantity > 0) {
        val remaining = leadingQuantity(match.quantity) - quantity
        // "3 stuks" minus 2 keeps "1 stuks". Removing 3 or more deletes the row.
        if (remaining > 0) {
            val unit = match.quantity.substringAfter(' ', "").trim().ifEmpty { null }
            updateQuantity(match.id, formatQuantity(remaining) + (unit?.let { " $it" } ?: ""))
            return true
        }
    }
    deleteItem(match.id)
    return true
}

/** Sets an absolute count for a row. Returns true if changed. */
suspend fun GroceryDao.updateGroceryQuantity(
    listId: Int,
    productName: String,
    quantity: Int,
): Boolean {
    val match = getItems(listId).firstOrNull { groceryKey(it.name) == groceryKey(productName) }
        ?: return false
    // The stored value becomes the bare number, so any unit on the row is dropped.
    updateQuantity(match.id, quantity.toString())
    return true
}
