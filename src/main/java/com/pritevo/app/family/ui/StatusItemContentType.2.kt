/*
 * Turns an item-based content-type function into an index-based one by reading items[index], so an
 * out-of-range index throws.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest

private class StatusItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BridgeRequest>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
