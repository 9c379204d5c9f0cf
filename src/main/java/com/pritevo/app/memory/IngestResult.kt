package com.pritevo.app.memory

// ─── Resultaat van de pipeline ────────────────────────────────────────────────

sealed class IngestResult {
    /** Kandidaat staat klaar voor bevestiging. */
    data class AwaitingConfirmation(val candidate: MemoryCandidate) : IngestResult()

    /** Kandidaat wordt bewaard, maar niet als memory opgeslagen. */
    data class KeptAsCandidate(val candidate: MemoryCandidate) : IngestResult()

    /** Kandidaat afgewezen, met de reden. */
    data class Rejected(val reason: String) : IngestResult()

    /** Memory is opgeslagen. */
    data class StoredSilently(val memory: CanonicalMemory) : IngestResult()

    /**
     * Nieuwe candidate botst met een bestaande memory; beide kanten worden
     * teruggegeven zodat om bevestiging gevraagd kan worden.
     */
    data class ContradictionNeedsConfirmation(
        val existing: CanonicalMemory,
        val candidate: MemoryCandidateInput,
    ) : IngestResult()
}
