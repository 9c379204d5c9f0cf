/*
 * Stores the given member in the shared mutable state when invoked as a no-argument callback.
 */
package com.pritevo.app.family.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.family.net.Member

private class AccessEditingOpener(
    private val m: Member,
    private val state: MutableState<Member?>,
) : () -> Unit {
    override fun invoke() {
        this.state.value = m
    }
}
