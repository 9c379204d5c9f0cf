/*
 * Maps a list index to the content type that the given function assigns to that item.
 */
package com.pritevo.app.family.ui

import kotlin.jvm.internal.Lambda

class CircleItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
