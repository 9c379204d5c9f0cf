/*
 * Maps a list index to the key computed from that item.
 */
package com.pritevo.app.family.ui

class StatusItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
