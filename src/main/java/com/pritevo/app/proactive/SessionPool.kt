package com.pritevo.app.proactive

/** Candidates for a session: waiting ones plus open unanswered ones. */
data class SessionPool(
    val waiting: List<TriggerCandidate>,
    val openUnanswered: List<TriggerCandidate>
)
