package com.pritevo.app.voice

/** Vector helpers for voiceprints. */
object VoiceprintMath {

    /** The element-wise mean of [vectors]; null when there are none or their sizes differ. */
    fun centroid(vectors: List<FloatArray>): FloatArray? {
        val size = vectors.firstOrNull()?.size ?: return null
        if (size == 0 || vectors.any { it.size != size }) return null
        val out = FloatArray(size)
        for (v in vectors) for (i in 0 until size) out[i] += v[i]
        for (i in 0 until size) out[i] /= vectors.size
        return out
    }

    /** The highest cosine similarity of [embedding] to any of [prints]; 0 when there are none. */
    fun best(embedding: FloatArray, prints: List<FloatArray>): Float =
        prints.maxOfOrNull { VoiceprintEncoder.cosineSimilarity(embedding, it) } ?: 0f
}
