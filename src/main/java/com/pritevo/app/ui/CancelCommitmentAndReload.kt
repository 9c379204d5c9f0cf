package com.pritevo.app.ui

import androidx.compose.runtime.MutableState
import com.pritevo.app.memory.MemoryReviewState
import com.pritevo.app.memory.MemoryReviewViewModel

/** Cancel a single commitment and refresh the review state. */
internal suspend fun cancelCommitmentAndReload(
    model: MemoryReviewViewModel,
    id: String,
    state: MutableState<MemoryReviewState>,
) {
    model.cancelCommitment(id)
    // Reloaded only once cancelCommitment returns; an exception leaves state at its previous
    // value.
    state.value = model.loadState()
}
