package com.pritevo.app.shield.pack

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Self-test of an installed pack: loads rules, policy and JSONL vectors, runs every
 * vector through a [ShieldEngine] built with the policy's denylist and reports the outcome.
 *
 *  • A vector whose assessment still carries skipped entries after the retries counts
 *    as over budget.
 *  • A vector whose expected threat is on the denylist must *not* fire it, and a
 *    reference engine with an empty denylist must fire it.
 *  • Any fired threat that is on the denylist counts as a leak.
 *
 * A vector with skipped entries is retried up to [BUDGET_RETRIES] times; the fastest
 * attempt is the one recorded.
 */
object ShieldPackSelfTest {

    const val BUDGET_RETRIES = 2

    class Report(
        val ok: Boolean,
        val reason: String?,
        val vectors: Int,
        val passed: Int,
        val deniedChecked: Int,
        val mismatches: Int,
        val overBudget: Int,
        val parityFailures: Int,
        val foldFailures: Int,
        val foldMs: Long,
        val loadMs: Long,
        val indexMs: Long,
        val p50Us: Long,
        val p95Us: Long,
        val maxUs: Long,
        val slowest: List<String>,
    ) {
        fun summary(): String =
            "selftest ok=$ok reason=${reason ?: "-"} vectors=$vectors passed=$passed " +
                "denied_checked=$deniedChecked mismatches=$mismatches over_budget=$overBudget " +
                "parity_failures=$parityFailures fold_failures=$foldFailures fold_ms=$foldMs load_ms=$loadMs " +
                "index_ms=$indexMs " +
                "p50_us=$p50Us p95_us=$p95Us max_us=$maxUs slowest=${slowest.joinToString(",")}"
    }

    fun run(
        rulesJson: String,
        policyJson: String,
        vectorsJsonl: String,
        limits: ShieldLimits = ShieldLimits.DEFAULT,
        foldProof: Boolean = true,
        denyPrefixes: Collection<String> = emptyList(),
    ): Report {
        // Any exception ends as a failed report rather than a crash.
        return try {
            runChecked(rulesJson, policyJson, vectorsJsonl, limits, foldProof, denyPrefixes)
        } catch (t: Throwable) {
            // The exception's simple name, cut to 40 characters, becomes the reason.
            fail("error_${t.javaClass.simpleName.take(40)}")
        }
    }

    private fun runChecked(
        rulesJson: String,
        policyJson: String,
        vectorsJsonl: String,
        limits: ShieldLimits,
        foldProof: Boolean,
        denyPrefixes: Collection<String>,
    ): Report {
        val tLoad = System.nanoTime()
        val rules = runCatching { ShieldRules.parse(rulesJson) }.getOrNull()
            ?: return fail("rules_load")
        val policy = runCatching { ScamPolicy.parse(policyJson, rules) }.getOrNull()
            ?: return fail("policy_load")
        val vectors = runCatching { parseVectors(vectorsJsonl) }.getOrNull()
            ?: return fail("vectors_load")
        // This also keeps the percentile and max lookups below from reading an empty list.
        if (vectors.isEmpty()) return fail("vectors_empty")

        val denylist: Set<String> = NareaShieldProfile.denylistFor(policy.bands.keys, denyPrefixes)
        val engine = ShieldEngine(rules, denylist, limits)
        // Load time covers parsing and engine construction. Index build time is reported
        // separately by warmUp.
        val loadMs = (System.nanoTime() - tLoad) / 1_000_000
        val indexMs = engine.warmUp()

        // Empty denylist and a 60-second budget, so this engine shows whether the rules can detect
        // the vector at all. It is built only when some vector expects a denied threat.
        val reference by lazy { // built on first sighting of a denied expectation
            ShieldEngine(
                rules,
                disabled = emptySet(),
                limits = ShieldLimits(maxMillis = 60_000L),
            ).also { it.warmUp() }
        }

        var passed = 0
        var mismatches = 0
        var deniedChecked = 0
        var overBudget = 0
        var leaks = 0
        var refMisses = 0
        val micros = ArrayList<Long>(vectors.size)
        val worst = ArrayList<Pair<String, Long>>(vectors.size)
        for (v in vectors) {
            var start = System.nanoTime()
            var verdict = engine.assess(v.input)
            var best = (System.nanoTime() - start) / 1_000
            var attempts = 0
            // Only attempts that skipped entries are repeated, so a vector runs at most three
            // times. The checks below use the last attempt's verdict, while the time kept is the
            // fastest attempt's.
            while (verdict.skipped.isNotEmpty() && attempts < BUDGET_RETRIES) {
                attempts += 1
                start = System.nanoTime()
                verdict = engine.assess(v.input)
                best = minOf(best, (System.nanoTime() - start) / 1_000)
            }
            micros.add(best)
            worst.add(v.id to best)
            // Still skipping after the retries: the vector is over budget.
            if (verdict.skipped.isNotEmpty()) overBudget += 1
            // Any denied threat firing fails the vector whatever it expects, and counts once per
            // vector as a leak.
            val deniedFired = verdict.fired.any { it in denylist }
            if (deniedFired) leaks += 1

            val ok = when (v.expects) {
                in denylist -> {
                    val absent = v.expects !in verdict.fired
                    val detectsUnfiltered =
                        reference.assess(v.input).fired.contains(v.expects)
                    if (!detectsUnfiltered) refMisses += 1
                    // A run that cannot detect the vector at all proves nothing
                    // about the filter, so it fails here.
                    val checked = absent && detectsUnfiltered && !deniedFired
                    if (checked) deniedChecked += 1
                    checked
                }
                else -> v.expects in verdict.fired && !deniedFired
            }
            if (ok) passed += 1 else mismatches += 1
        }

        val parityFailures = ShieldParity.failures().size
        val foldStart = System.nanoTime()
        // With foldProof off, fold failures count as zero and foldMs measures almost nothing.
        val foldFailures = if (foldProof) ShieldParity.foldFailures(rules).size else 0
        val foldMs = (System.nanoTime() - foldStart) / 1_000_000
        // Up to five entries of the form id=microseconds, slowest first.
        val slowest = worst.sortedByDescending { it.second }.take(5).map { "${it.first}=${it.second}" }
        micros.sort()
        // Nearest rank by truncation: with 20 timings, p95 reads index (19 × 0.95).toInt() = 18.
        // The list is never empty, because an empty vector set fails earlier.
        fun pct(p: Double) = micros[((micros.size - 1) * p).toInt()]

        // The first matching cause becomes the report's single reason.
        val reason = when {
            leaks > 0 -> "denylist_leak"
            overBudget > 0 -> "over_budget"
            // A reference miss always also counts as a mismatch, so this reason takes precedence
            // over the plain mismatch.
            mismatches > 0 && refMisses > 0 -> "reference_miss"
            mismatches > 0 -> "mismatch"
            parityFailures > 0 -> "parity"
            foldFailures > 0 -> "fold"
            else -> null
        }
        return Report(
            ok = reason == null,
            reason = reason,
            vectors = vectors.size,
            passed = passed,
            deniedChecked = deniedChecked,
            mismatches = mismatches,
            overBudget = overBudget,
            parityFailures = parityFailures,
            foldFailures = foldFailures,
            foldMs = foldMs,
            loadMs = loadMs,
            indexMs = indexMs,
            p50Us = pct(0.50),
            p95Us = pct(0.95),
            maxUs = micros.last(),
            slowest = slowest,
        )
    }

    /** A failed report with every count and timing at zero. */
    private fun fail(reason: String, loadMs: Long = 0, indexMs: Long = 0) = Report(
        ok = false, reason = reason, vectors = 0, passed = 0, deniedChecked = 0,
        mismatches = 0, overBudget = 0, parityFailures = 0, foldFailures = 0, foldMs = 0,
        loadMs = loadMs, indexMs = indexMs,
        p50Us = 0, p95Us = 0, maxUs = 0, slowest = emptyList(),
    )

    private class Vector(val id: String, val input: ScamInput, val expects: String)

    /**
     * Blank lines are skipped. A missing key or a wrong type in any line throws, which ends as
     * vectors_load. Only subject may be absent or null.
     */
    private fun parseVectors(jsonl: String): List<Vector> = jsonl.lines()
        .filter { it.isNotBlank() }
        .map { line ->
            val o = Json.parseToJsonElement(line) as JsonObject
            Vector(
                id = o.str("id"),
                input = ScamInput(
                    subject = (o["subject"]?.takeUnless { it is JsonNull } as? JsonPrimitive)?.content,
                    text = o.str("text"),
                    links = (o.getValue("links") as JsonArray).map { (it as JsonPrimitive).content },
                    sourceApp = o.str("sourceApp"),
                    null,
                ),
                expects = o.str("expects"),
            )
        }

    private fun JsonObject.str(key: String): String = (getValue(key) as JsonPrimitive).content
}
