package com.pritevo.app.memory

import androidx.annotation.StringRes
import com.pritevo.app.R

/**
 * the one question the shell may put to the host today.
 */
sealed class MemoryQuestion {

    /**
     * the wording put to the host for this question.
     */
    abstract val text: String

    /**
     * a companion suggestion, yes/no — mapped by [MemoryQuestionPicker.answer]
     * to confirm/reject.
     */
    class Candidate(
        val candidateId: String,
        override val text: String,
    ) : MemoryQuestion()

    /**
     * a relation conflict, resolved by [MemoryQuestionPicker.answer].
     */
    class Conflict(
        val conflict: RelationConflicts.Conflict,
        override val text: String,
    ) : MemoryQuestion()

    /** what answering a question did — for the foreground code to reply. */
    enum class Outcome(@StringRes val reply: Int) {
        /**
         * each outcome carries a string resource id for the foreground reply, so callers never
         * pick the wording themselves.
         */
        CONFIRMED(R.string.companion_memory_candidate_confirmed),
        REJECTED(R.string.companion_memory_candidate_rejected),
        RELATION_RESOLVED(R.string.companion_memory_relation_resolved),
    }
}
