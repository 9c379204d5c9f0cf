/*
 * Maps a list index to the content type of the bridge request at that position in items.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest

internal class HistoryScreenItemContentType(
    private val contentType: (BridgeRequest) -> Any?,
    private val items: List<BridgeRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
