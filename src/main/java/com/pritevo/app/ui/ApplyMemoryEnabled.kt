package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.memory.MemoryReviewState
import com.pritevo.app.memory.MemoryReviewViewModel

/**
 * Apply the Memory toggle: [MemoryReviewViewModel.enableMemory] or
 * [MemoryReviewViewModel.disableMemoryEntirely], then refresh the review state.
 */
internal suspend fun applyMemoryEnabled(
    enabled: Boolean,
    model: MemoryReviewViewModel,
    state: MutableState<MemoryReviewState>,
) {
    if (enabled) {
        model.enableMemory()
    } else {
        model.disableMemoryEntirely()
    }
    // Runs after either branch returns; a throw from enabling or disabling skips the reload,
    // leaving state unchanged.
    state.value = model.loadState()
}
