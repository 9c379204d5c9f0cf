package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.memory.MemoryReviewState
import com.pritevo.app.memory.MemoryReviewViewModel

/** Delete a single memory and refresh the review state. */
internal suspend fun deleteMemoryAndReload(
    model: MemoryReviewViewModel,
    id: String,
    state: MutableState<MemoryReviewState>,
) {
    model.deleteMemory(id)
    // Read only after deleteMemory returns; if it throws, state keeps its old value.
    state.value = model.loadState()
}
