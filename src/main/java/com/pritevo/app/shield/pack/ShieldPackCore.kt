/*
 * Holds the active shield pack and runs text assessments against it. activate parses rules and
 * policy from ShieldPackFiles, builds a ShieldEngine with the denylist, and publishes one Ready
 * snapshot through the volatile ready field. assessOutcome reads that snapshot once, so a
 * concurrent activation cannot mix two packs within one call. Any throwable during assessment adds
 * to the error count and sets the kill flag. Assessments then return null until revive runs, which
 * activate does itself when the kill reason starts with "assess_".
 */
package com.pritevo.app.shield.pack

import java.util.concurrent.atomic.AtomicInteger

class ShieldPackCore {

    /**
     * This stays null until activate or setReady runs, and assessOutcome returns null while it is
     * null.
     */
    @Volatile internal var ready: Ready? = null
    @Volatile internal var killed = false
    @Volatile private var killReason: String? = null
    private val errorCount = AtomicInteger(0)
    private val assessedCount = AtomicInteger(0)

    @Volatile var bakedPackVersion: String? = null

    fun getKilled(): Boolean = killed
    fun getKillReason(): String? = killReason
    fun getReady(): Ready? = ready
    fun setReady(r: Ready?) { ready = r }
    fun getErrors(): Int = errorCount.get()
    fun getAssessed(): Int = assessedCount.get()

    fun activate(files: ShieldPackFiles): Ready {
        val rules = ShieldRules.parse(files.rulesJson)
        val policy = ScamPolicy.parse(files.policyJson, rules)
        val deny = NareaShieldProfile.denylistFor(policy.bands.keys, files.denyPrefixes)
        val engine = ShieldEngine(rules, deny, ShieldLimits.DEFAULT, index = PATTERN_INDEX)
        val m = files.manifest
        // liveReject is computed from bakedPackVersion as it is now, so setting bakedPackVersion
        // later does not change an existing Ready.
        val r = Ready(engine, rules, policy, m.packVersion, m.version, m.stage, m.expiresMs,
            liveRejectOf(m, rules, policy))
        ready = r
        // A kill caused by an assessment failure is lifted once a new pack is activated.
        if (killReason?.startsWith("assess_") == true) revive()
        return r
    }

    // Reason an "active" pack may not go live, or null when it may.
    private fun liveRejectOf(m: ShieldPackManifest, rules: ShieldRules, policy: ScamPolicy): String? {
        // Stages other than "active", such as the default "shadow", never get a reject reason.
        if (m.stage != "active") return null
        if (rules.version != m.packVersion) return "label_mismatch"
        if (m.policyVersion != null && policy.version != m.policyVersion) return "label_mismatch"
        // While no baked label is set, every active pack is rejected.
        val baked = bakedPackVersion ?: return "no_baked_label"
        if (!PackLabel.notOlder(m.packVersion, baked)) return "older_than_baked"
        return null
    }

    /**
     * Returns -1 when no pack is ready or the engine's warm-up throws.
     */
    fun warmUp(): Long = runCatching { ready?.engine?.warmUp() ?: -1L }.getOrDefault(-1L)

    fun kill(reason: String) { killReason = reason; killed = true }
    fun revive() { killed = false; killReason = null }

    fun assess(text: String, sourceApp: String): Verdict? =
        (assessOutcome(text, sourceApp) as? Outcome.Done)?.verdict

    fun assessOutcome(text: String, sourceApp: String): Outcome? {
        // Reading ready once into r keeps the whole call on one pack even if activate swaps it
        // meanwhile.
        val r = ready ?: return null
        if (killed || text.isBlank()) return null
        return try {
            // Only the text is cut to MAX_TEXT (2000) characters, and links are taken from the
            // full text.
            val input = ScamInput(
                null,
                text.take(MAX_TEXT),
                ShieldLinks.linksIn(text, r.rules),
                sourceApp,
                null,
            )
            val a = r.assessFn(input)
            // This counts only assessments whose assessFn returned normally.
            assessedCount.incrementAndGet()
            val ids = a.fired.distinct()
            // Repeated ids are dropped first, so fired [a, a, b] becomes [a, b]. No ids give
            // "none", Band.ONE gives "1", Band.THREE gives "3", and any other band gives "shadow".
            val band = when {
                ids.isEmpty() -> "none"
                else -> when (r.policy.bandOf(ids)) {
                    Band.ONE -> "1"; Band.THREE -> "3"; else -> "shadow"
                }
            }
            Outcome.Done(Verdict(ids, band, r.packVersion, r.version))
        } catch (t: Throwable) {
            errorCount.incrementAndGet()
            // The exception name is capped at 40 characters, giving for example
            // "assess_IllegalStateException", and that prefix lets activate lift this kill.
            val word = "assess_" + t.javaClass.simpleName.take(40)
            kill(word)
            Outcome.Failed(r.version, word)
        }
    }

    sealed class Outcome {
        class Done(val verdict: Verdict) : Outcome()
        class Failed(val version: Int, val word: String) : Outcome()
    }

    class Verdict(val ruleIds: List<String>, val band: String, val packVersion: String, val version: Int)

    /**
     * assessFn defaults to engine::assess but can be replaced for a given Ready.
     */
    class Ready(
        val engine: ShieldEngine,
        val rules: ShieldRules,
        val policy: ScamPolicy,
        val packVersion: String,
        val version: Int,
        val stage: String = "shadow",
        val expiresMs: Long = Long.MAX_VALUE,
        val liveReject: String? = null,
        val assessFn: (ScamInput) -> ScamAssessment = engine::assess,
    )

    companion object {
        const val MAX_TEXT = 2000
        const val PATTERN_INDEX = true
    }
}
