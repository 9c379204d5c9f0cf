/*
 * Holds the figures that LatencyStats.summarize computes and renders them as a text report whose
 * last line says whether p95 clears the gate.
 */
package com.pritevo.app.bench

data class LatencySummary(
    val n: Int,
    val meanMs: Double,
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
    val maxMs: Double,
) {
    /**
     * The comparison is strict, so a p95 of exactly 500.0 ms fails.
     */
    val passesLatencyGate: Boolean get() = p95Ms < LATENCY_GATE_MS

    fun asReport(): String =
        buildString {
            appendLine("latency over n=$n messages:")
            // Each figure prints with two decimals in the default locale.
            appendLine("  mean  " + "%.2f".format(meanMs) + " ms")
            appendLine("  p50   " + "%.2f".format(p50Ms) + " ms")
            appendLine("  p95   " + "%.2f".format(p95Ms) + " ms   (gate < $LATENCY_GATE_MS)")
            appendLine("  p99   " + "%.2f".format(p99Ms) + " ms")
            appendLine("  max   " + "%.2f".format(maxMs) + " ms")
            appendLine("  gate: ${if (passesLatencyGate) "PASS" else "FAIL"}")
        }
}
