/*
 * Holds added names and merged name pairs; it is empty only when both lists are.
 */
package com.pritevo.app.grocery

data class GroceryAddResult(
    val added: List<String>,
    val merged: List<Pair<String, String>>,
) {
    val isEmpty: Boolean get() = added.isEmpty() && merged.isEmpty()
}
