/*
 * Turns raw nanosecond latency samples into a LatencySummary. summarize converts each sample to
 * milliseconds and sorts them ascending, then hands that one sorted list to percentile for p50,
 * p95 and p99.
 */
package com.pritevo.app.bench

object LatencyStats {
    /** Linear-interpolated percentile, 0<=p<=100, over an ascending list. */
    fun percentile(sortedAscMs: List<Double>, p: Double): Double {
        require(sortedAscMs.isNotEmpty()) { "no samples" }
        if (sortedAscMs.size == 1) return sortedAscMs[0]
        // With 20 samples and p=95, rank = 0.95*19 = 18.05, so the result is 0.95 of index 18 plus
        // 0.05 of index 19.
        val rank = (p / 100.0) * (sortedAscMs.size - 1)
        val lo = kotlin.math.floor(rank).toInt()
        val hi = kotlin.math.ceil(rank).toInt()
        if (lo == hi) return sortedAscMs[lo]
        val frac = rank - lo
        return sortedAscMs[lo] * (1 - frac) + sortedAscMs[hi] * frac
    }

    fun summarize(samplesNs: List<Long>): LatencySummary {
        require(samplesNs.isNotEmpty()) { "no samples" }
        val ms = samplesNs.map { it / 1_000_000.0 }.sorted()
        return LatencySummary(
            n = ms.size,
            meanMs = ms.average(),
            p50Ms = percentile(ms, 50.0),
            p95Ms = percentile(ms, 95.0),
            p99Ms = percentile(ms, 99.0),
            maxMs = ms.last(),
        )
    }
}
