package com.pritevo.app.family.ui

// Maps a list index to the key of the item at that position
private class RequestsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * key must give each item a unique, stable value; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
