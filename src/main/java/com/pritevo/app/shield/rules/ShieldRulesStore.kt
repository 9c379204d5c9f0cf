package com.pritevo.app.shield.rules

import android.content.Context
import java.io.File

object ShieldRulesStore {
    @Volatile private var active: ShieldRules = ShieldRules.builtIn()
    @Volatile private var shadowRules: ShieldRules? = null

    fun current(): ShieldRules = active
    fun shadow(): ShieldRules? = shadowRules

    /** Test-only: set rules directly, without signature verification. */
    internal fun setForTest(rules: ShieldRules?, shadow: ShieldRules? = null) {
        active = rules ?: ShieldRules.builtIn()
        shadowRules = shadow
    }

    enum class ApplyResult { APPLIED, IGNORED_OLDER, IGNORED_UNSIGNED, IGNORED_BAD_SIGNATURE, IGNORED_UNPARSEABLE, IGNORED_WRONG_STAGE }

    /**
     * Applies signed rules to the active or shadow slot. Active rules are only
     * replaced by a newer version; the manifest's own stage field must match
     * the requested stage.
     */
    fun applyFetched(context: Context?, stage: String, rulesJson: String, signature: String?, publicKeyB64: String = RuleSignature.PUBLIC_KEY_B64): ApplyResult {
        // The signature is checked before parsing, so unsigned text never reaches the parser.
        if (signature == null) return ApplyResult.IGNORED_UNSIGNED
        if (!RuleSignature.verify(rulesJson, signature, publicKeyB64)) return ApplyResult.IGNORED_BAD_SIGNATURE
        val parsed = runCatching { ShieldRules.parse(rulesJson) }.getOrNull() ?: return ApplyResult.IGNORED_UNPARSEABLE
        if (parsed.stage != stage) return ApplyResult.IGNORED_WRONG_STAGE
        when (stage) {
            "active" -> {
                // Equal versions are ignored too, so refetching the same file changes nothing.
                if (parsed.version <= active.version) return ApplyResult.IGNORED_OLDER
                active = parsed
            }
            "shadow" -> {
                val currentShadow = shadowRules
                // Shadow rejects only a repeat of its current version; a lower version still
                // replaces it.
                if (currentShadow != null && parsed.version == currentShadow.version) {
                    return ApplyResult.IGNORED_OLDER
                }
                shadowRules = parsed
            }
            else -> return ApplyResult.IGNORED_UNPARSEABLE
        }
        // A null context applies the rules in memory only.
        context?.let {
            File(it.filesDir, "shield-rules-$stage.json").writeText(rulesJson)
            File(it.filesDir, "shield-rules-$stage.sig").writeText(signature)
        }
        return ApplyResult.APPLIED
    }

    /**
     * Loads cached rules, checking signature and stage again. Stages with no
     * cached files are skipped.
     */
    fun load(context: Context) {
        for (stage in listOf("active", "shadow")) {
            val json = File(context.filesDir, "shield-rules-$stage.json")
            val sig = File(context.filesDir, "shield-rules-$stage.sig")
            // If only one file exists, reading the other throws, and both are deleted below.
            if (!json.exists() && !sig.exists()) continue
            val parsed = runCatching {
                val body = json.readText()
                val signature = sig.readText()
                // Cached files are checked against the pinned key, not any key given to
                // applyFetched.
                require(RuleSignature.verify(body, signature))
                ShieldRules.parse(body).also { require(it.stage == stage) }
            }.getOrNull()
            if (parsed == null) {
                json.delete()  // Invalid cached files are removed so they are not read again.
                sig.delete()
                continue
            }
            if (stage == "active") {
                // Cached active rules older than the built-in set stay on disk but are not used.
                if (parsed.version >= ShieldRules.builtIn().version) active = parsed
            } else if (stage == "shadow") {
                shadowRules = parsed
            }
        }
    }
}
