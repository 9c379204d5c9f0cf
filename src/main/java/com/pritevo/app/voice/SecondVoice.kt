/*
 * Flags a possible second speaker by comparing each window's embedding with the centroid of all
 * the other windows.
 */
package com.pritevo.app.voice

/**
 * "Iemand anders praat": een opname wordt in [WINDOW_MS]-vensters verdeeld,
 * en er wordt geflagd als één venster sterk afwijkt van de andere.
 *
 * Elk venster wordt vergeleken met de centroid van de ANDERE vensters, zodat
 * een afwijkend venster niet zijn eigen referentie meetrekt.
 */
object SecondVoice {

    const val WINDOW_MS = 3_000L

    /** Kosinus-ondergrens tegen de centroid van de andere vensters. */
    const val MIN_WINDOW_SIMILARITY = 0.3f

    /** Ligt een venster te ver van de andere, wat op een tweede stem wijst? */
    fun detected(windowEmbeddings: List<FloatArray>): Boolean {
        // A single window has nothing to compare against, so it is never flagged.
        if (windowEmbeddings.size < 2) return false
        // Example: with three windows where the third is another voice, the third scores low
        // against the centroid of the first two. A null centroid never flags a window.
        return windowEmbeddings.indices.any { i ->
            val others = windowEmbeddings.filterIndexed { idx, _ -> idx != i }
            val centroid = VoiceprintMath.centroid(others)
            centroid != null &&
                VoiceprintEncoder.cosineSimilarity(windowEmbeddings[i], centroid) <
                    MIN_WINDOW_SIMILARITY
        }
    }
}
