package com.pritevo.app.memory

/**
 * Bevestigingsvragen voor geheugen-kandidaten: kiest welke kandidaat gevraagd
 * wordt en formuleert de vraag als Nederlandse zin.
 */
object MemoryConfirmation {

    /** Predicaten die een voorkeur voor iets betekenen. */
    private val ENJOYS_PREDICATES = setOf(
        "enjoys", "likes", "likes_food", "hobby", "interest", "interest_notes",
    )

    /** Predicaten die een afkeur/vermijding betekenen. */
    private val DISLIKES_PREDICATES = setOf(
        "dislikes", "dislikes_food", "avoids_topic", "avoids_activity",
    )

    /**
     * De te stellen vraag voor [candidates], of `null` bij stilte.
     *
     * Alleen niet-verlopen kandidaten die wachten op bevestiging (of `pending`)
     * en waarvoor een vraag te formuleren valt komen in aanmerking. Daarvan wint
     * de hoogste `futureUtility`; bij gelijkstand de oudste.
     *
     * @param now epoch millis
     */
    fun nextToAsk(
        candidates: List<MemoryCandidate>,
        now: Long,
    ): MemoryCandidate? {
        val eligible = candidates
            .filter {
                it.status == CandidateStatus.AWAITING_CONFIRMATION ||
                    it.status == CandidateStatus.PENDING
            }
            .filter { it.expiresAt > now }
            .filter { it.proposedObject.isNotBlank() && question(it) != null }
        // sortedBy is stable and maxByOrNull returns the first maximum, so among equal
        // futureUtility the oldest createdAt wins; with no eligible candidate the result is null.
        return eligible
            .sortedBy { it.createdAt }
            .maxByOrNull { it.futureUtility }
    }

    /** De vraag als leesbare Nederlandse zin, of `null` als er niets te vragen valt. */
    fun question(candidate: MemoryCandidate): String? {
        val obj = candidate.proposedObject.trim()
        if (obj.isBlank()) return null
        val subject = candidate.proposedSubject.trim()
        val statement = when {
            // A relationship whose subject is blank or "host" falls through to the predicate
            // phrasings.
            candidate.type == MemoryType.RELATIONSHIP &&
                subject.isNotBlank() && !subject.equals("host", ignoreCase = true) ->
                "$subject is je $obj"
            candidate.proposedPredicate in ENJOYS_PREDICATES ->
                "Je vertelde dat je van $obj houdt"
            candidate.proposedPredicate in DISLIKES_PREDICATES ->
                "Je vertelde dat je niet van $obj houdt"
            else -> "Je vertelde me over $obj"
        }
        // For example, predicate likes with object "koffie" gives "Je vertelde dat je van koffie
        // houdt. Zal ik dat onthouden?"
        return "$statement. Zal ik dat onthouden?"
    }
}
