package com.pritevo.app.companion

/**
 * One grocery-list mutation: the human-readable [productName] and its target [quantity].
 * Pure data, Android-free.
 */
data class GroceryUpdateAction(val productName: String, val quantity: Int)
