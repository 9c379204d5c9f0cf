/*
 * Draws one history row by index: the bridge request at that position, labelled with its sending
 * host. A click opens it by writing it into the shared opened state.
 */
package com.pritevo.app.family.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritevo.app.family.net.BridgeRequest

internal class HistoryScreenItemContent(
    private val items: List<BridgeRequest>,
    private val vm: FamilyViewModel,
    private val parentName: String,
    private val opened: MutableState<BridgeRequest?>,
) {
    @Composable
    internal operator fun LazyItemScope.invoke(index: Int) {
        val r = items[index]
        ActivityRow(
            r = r,
            // Attribute the request to the host it was sent through
            // (requestHostName); falls back to the parent's name when that is blank.
            parentName = vm.requestHostName(r.id).ifBlank { parentName },
            onClick = { opened.value = r },
            hostName = if (vm.showHostPicker) vm.hostNameForRequest(r.id) else null,
        )
    }
}
