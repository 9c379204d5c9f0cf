package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.memory.MemoryReviewState
import com.pritevo.app.memory.MemoryReviewViewModel

/** Confirm a newly learned entry and refresh the review state. */
internal suspend fun confirmNewlyLearnedAndReload(
    model: MemoryReviewViewModel,
    id: String,
    state: MutableState<MemoryReviewState>,
) {
    model.confirmNewlyLearned(id)
    // Reloaded only after confirmNewlyLearned returns; if it throws, state is left untouched.
    state.value = model.loadState()
}
