/*
 * Click action that writes its fixed bridge request into the shared opened state each time it
 * runs.
 */
package com.pritevo.app.family.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.family.net.BridgeRequest

internal class OpenBridgeRequest(
    private val request: BridgeRequest,
    private val opened: MutableState<BridgeRequest?>,
) : () -> Unit {
    override fun invoke() {
        opened.value = request
    }
}
