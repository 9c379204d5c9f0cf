package com.pritevo.app.voice

/**
 * Bepaalt welke opnames samen een stempel mogen vormen: een opname die te weinig lijkt op
 * de rest valt eruit.
 *
 * Geen Android-afhankelijkheden.
 */
object EnrollmentConsistency {

    /** Zoveel spraak is genoeg voor een volledige stempel. */
    const val TARGET_SPEECH_MS = 30_000L

    /** Eronder: nog eens vertellen. */
    const val MIN_SPEECH_MS = 20_000L

    const val TARGET_CLIPS = 4
    const val MIN_CLIPS = 3

    /** Minimale cosinus-gelijkenis van een opname met het gemiddelde van de overige opnames. */
    const val MIN_SIMILARITY_TO_REST = 0.45f

    /** Wat er gekozen is, en wat eruit viel. */
    data class Selection(
        val kept: List<EnrollmentClip>,
        val dropped: List<EnrollmentClip>,
    ) {
        val speechMs: Long get() = kept.sumOf { it.speechMs }
        val enough: Boolean get() = kept.size >= TARGET_CLIPS && speechMs >= TARGET_SPEECH_MS
        val usable: Boolean get() = kept.size >= MIN_CLIPS && speechMs >= MIN_SPEECH_MS
    }

    /**
     * Verwijdert steeds de opname die het minst lijkt op het gemiddelde van de overige, tot
     * alle overgebleven opnames de drempel halen of er minder dan twee over zijn.
     */
    fun select(clips: List<EnrollmentClip>): Selection {
        val kept = clips.toMutableList()
        val dropped = mutableListOf<EnrollmentClip>()
        // A single clip has no rest to compare with, so it always stays.
        while (kept.size >= 2) {
            val worst = kept.map { clip ->
                val rest = kept.filter { it !== clip }.map { it.embedding }
                val centroid = VoiceprintMath.centroid(rest)
                // Without a centroid the clip scores 1 and cannot be the one dropped.
                clip to (centroid?.let { VoiceprintEncoder.cosineSimilarity(clip.embedding, it) } ?: 1f)
            }.minByOrNull { it.second }
            // The lowest score passes, so every remaining clip passes too.
            if (worst == null || worst.second >= MIN_SIMILARITY_TO_REST) break
            kept.remove(worst.first)
            dropped.add(worst.first)
        }
        return Selection(kept, dropped)
    }

    /**
     * Dichtbij- en veraf-opnames worden elk apart geselecteerd en daarna weer samengevoegd.
     */
    fun selectByDistance(clips: List<EnrollmentClip>): Selection {
        // Selected apart, so far clips are not dropped just for differing from near ones.
        val vicino = select(clips.filter { !it.far })
        val lontano = select(clips.filter { it.far })
        return Selection(vicino.kept + lontano.kept, vicino.dropped + lontano.dropped)
    }
}
