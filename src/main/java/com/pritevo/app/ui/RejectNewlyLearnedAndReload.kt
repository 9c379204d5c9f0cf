package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.memory.MemoryReviewState
import com.pritevo.app.memory.MemoryReviewViewModel

/** Reject a newly learned entry and refresh the review state. */
internal suspend fun rejectNewlyLearnedAndReload(
    model: MemoryReviewViewModel,
    id: String,
    state: MutableState<MemoryReviewState>,
) {
    model.rejectNewlyLearned(id)
    // Reloaded only after rejectNewlyLearned returns; if it throws, state is left untouched.
    state.value = model.loadState()
}
