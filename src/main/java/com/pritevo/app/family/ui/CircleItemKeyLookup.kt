/*
 * Maps a list index to the key that the given function computes for that item.
 */
package com.pritevo.app.family.ui

import kotlin.jvm.internal.Lambda

class CircleItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
