/*
 * Maps a list index to the key of that bridge request; the index must be valid.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.BridgeRequest

internal class HistoryScreenItemKey(
    private val key: (BridgeRequest) -> Any,
    private val items: List<BridgeRequest>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
