/*
 * Formats an item as its name plus the quantity in parentheses, such as Milk (2); a blank quantity
 * gives the name alone.
 */
package com.pritevo.app.grocery

fun GroceryItem.displayLabel(): String = if (quantity.isNotBlank()) "$name ($quantity)" else name
