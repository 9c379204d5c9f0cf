package com.pritevo.app.voice

import kotlin.math.sqrt

/**
 * Slow, conservative "living voiceprint": given a freshly captured genuine
 * sample, blend it into the stored reference so the centroid tracks how the
 * voice drifts over time — without letting any single noisy capture poison it.
 * Pure (no Android deps).
 */
object VoiceprintAdaptation {
    /** Weight of a new sample in the moving average. Small = slow, stable adaptation. */
    const val ALPHA = 0.05f

    /**
     * Only adapt from well-recognised captures (cosine >= this). A sample that only just
     * scraped past unlock is not trusted enough to define the reference, which would
     * slowly widen the margin. Stricter than the unlock floor by design.
     */
    const val BLEND_THRESHOLD = 0.45f

    /** Hard cap on adaptation blends per local day (drift guard). */
    const val MAX_BLENDS_PER_DAY = 10

    /**
     * First-week learning mode: while the enrolment is younger than this, blending
     * is faster ([LEARNING_ALPHA]) and the daily cap is higher
     * ([LEARNING_MAX_BLENDS_PER_DAY]).
     */
    const val LEARNING_WEEK_MS = 7L * 24L * 60L * 60L * 1000L

    /** Faster early adaptation for the learning week (still slow vs. a replacement). */
    const val LEARNING_ALPHA = 0.12f

    /** Lower bound for the personalised blend threshold. */
    const val MIN_PERSONAL_BLEND_THRESHOLD = 0.30f

    /**
     * Ceiling for the personal unlock floor: [personalAcceptThreshold] never goes above
     * it, nor below [BASE_ACCEPT].
     */
    const val MAX_PERSONAL_ACCEPT = 0.40f

    /** Daily blend cap during the learning week. */
    const val LEARNING_MAX_BLENDS_PER_DAY = 20

    /** Stable unlock floor. */
    const val BASE_ACCEPT = 0.25f

    /** Median owner score below which the personal unlock floor is not tuned. */
    const val WELL_RECOGNISED_MEDIAN = 0.50f
    /** Minimum usable scores before the blend threshold is personalised. */
    const val MIN_SAMPLES_FOR_PERSONAL = 12
    /** Minimum accepted scores before the personal unlock floor may move. */
    const val MIN_SAMPLES_FOR_ACCEPT = 50
    /** Number of most recent scores considered for personal tuning. */
    const val PERSONAL_WINDOW = 200
    /** Source suffix of captures excluded from personal tuning. */
    const val LATE_SUFFIX = "-laat"

    /**
     * Personal unlock floor from the scores by which the OWNER was recognised. Only
     * scores at or above [BASE_ACCEPT] count, limited to the last [PERSONAL_WINDOW].
     * With fewer than [MIN_SAMPLES_FOR_ACCEPT] of them, or while their median sits below
     * [WELL_RECOGNISED_MEDIAN], the stable [BASE_ACCEPT] holds. Otherwise the floor is
     * the 10th percentile, clamped to [BASE_ACCEPT]..[MAX_PERSONAL_ACCEPT].
     */
    fun personalAcceptThreshold(scores: List<Float>): Float {
        // NaN and sub-floor scores are dropped before the window is applied, so the window holds
        // the last 200 qualifying scores.
        val acceptable = scores.filter { !it.isNaN() && it >= BASE_ACCEPT }.takeLast(PERSONAL_WINDOW)
        if (acceptable.size < MIN_SAMPLES_FOR_ACCEPT) return BASE_ACCEPT
        val sorted = acceptable.sorted()
        // For even sizes this takes the lower middle element. For example, 50 scores gives index
        // 24.
        val median = sorted[(sorted.size - 1) / 2]
        if (median < WELL_RECOGNISED_MEDIAN) return BASE_ACCEPT

        // The 10th percentile by index: 50 scores gives index 4, 200 gives index 19. A value of
        // 0.42 is clamped to 0.40.
        return sorted[(sorted.size - 1) / 10].coerceIn(BASE_ACCEPT, MAX_PERSONAL_ACCEPT)
    }

    /**
     * The own-entries selection for the personal tuning: captures whose source ends
     * in [LATE_SUFFIX] and entries recorded before the current enrolment are excluded.
     */
    fun sinceEnrolment(entries: List<VoiceprintScoreLog.Entry>, enrolledAtMs: Long?): List<VoiceprintScoreLog.Entry> =
        entries.filter { entry ->
            !entry.source.endsWith(LATE_SUFFIX) && (enrolledAtMs == null || entry.atMs >= enrolledAtMs)
        }

    /**
     * Personal blend threshold from the scores by which the OWNER was recognised,
     * instead of the fixed population [BLEND_THRESHOLD].
     *
     * The anchor is the two-thirds point of the last [PERSONAL_WINDOW] scores, clamped to
     * [MIN_PERSONAL_BLEND_THRESHOLD]..[BLEND_THRESHOLD]. Below [MIN_SAMPLES_FOR_PERSONAL]
     * usable scores the population threshold holds.
     */
    fun personalBlendThreshold(acceptedScores: List<Float>): Float {
        // Only NaN is removed here, with no floor. The 12-sample minimum counts all scores, before
        // the window is applied.
        val own = acceptedScores.filter { !it.isNaN() }
        if (own.size < MIN_SAMPLES_FOR_PERSONAL) return BLEND_THRESHOLD
        val sorted = own.takeLast(PERSONAL_WINDOW).sorted()
        // The index is (n−1)·2/3: 12 scores gives index 7. An anchor of 0.52 becomes 0.45, and
        // 0.28 becomes 0.30.
        val anchor = sorted[(sorted.size - 1) * 2 / 3]
        return anchor.coerceIn(MIN_PERSONAL_BLEND_THRESHOLD, BLEND_THRESHOLD)
    }

    /** Whether the enrolment is still inside the first-week learning mode. */
    fun inLearningWeek(enrolledAtMs: Long?, nowMs: Long): Boolean =
        enrolledAtMs != null && nowMs >= enrolledAtMs && nowMs - enrolledAtMs < LEARNING_WEEK_MS

    /** Blend weight for the current enrolment age: faster while learning. */
    fun alphaFor(enrolledAtMs: Long?, nowMs: Long): Float =
        if (inLearningWeek(enrolledAtMs, nowMs)) LEARNING_ALPHA else ALPHA

    /** Daily blend cap for the current enrolment age: laxer while learning. */
    fun maxBlendsPerDayFor(enrolledAtMs: Long?, nowMs: Long): Int =
        if (inLearningWeek(enrolledAtMs, nowMs)) LEARNING_MAX_BLENDS_PER_DAY else MAX_BLENDS_PER_DAY

    /**
     * True when [similarity] is high enough to blend and the daily cap is not reached.
     */
    fun shouldBlend(
        similarity: Float,
        blendsToday: Int,
        threshold: Float = BLEND_THRESHOLD,
        maxPerDay: Int = MAX_BLENDS_PER_DAY,
    ): Boolean =
        !similarity.isNaN() && similarity >= threshold && blendsToday < maxPerDay

    /**
     * Move [stored] toward [observed] by [alpha], staying L2 unit-norm. Dimension
     * mismatch or any non-finite sample aborts the blend.
     */
    fun blend(stored: FloatArray, observed: FloatArray, alpha: Float = ALPHA): FloatArray {
        // On any abort, the same stored array is returned unchanged.
        if (observed.size != stored.size) return stored
        if (observed.any { it.isNaN() || it.isInfinite() }) return stored
        val on = norm(observed)
        // A zero observed vector cannot be normalised and gives no direction to move toward.
        if (on < 1e-9f) return stored
        val sn = norm(stored)
        // A zero stored vector is replaced outright by the normalised observation, and alpha is
        // ignored.
        if (sn < 1e-9f) return FloatArray(observed.size) { observed[it] / on }
        // Both vectors are normalised first so only direction matters. With stored (1,0), observed
        // (0,1) and alpha 0.05, the result is (0.95, 0.05) before renormalising.
        val out = FloatArray(stored.size) { i -> (1f - alpha) * (stored[i] / sn) + alpha * (observed[i] / on) }
        val outNorm = norm(out)
        // Opposite vectors with alpha 0.5 cancel to zero. In that case the reference is kept.
        if (outNorm < 1e-9f) return stored
        // Continuing the example, dividing by the norm ≈0.9513 gives about (0.9986, 0.0526).
        for (i in out.indices) out[i] /= outNorm
        return out
    }

    private fun norm(a: FloatArray): Float {
        var s = 0f
        for (x in a) s += x * x
        return sqrt(s)
    }
}
