package com.pritevo.app.shield.rules

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ShieldRules(
  val schema: Int = 1,
  val version: Int = 0,
  val stage: String = "active",
  val issuedAt: String = "",
  val lists: RuleLists = RuleLists(),
  val feedChannels: List<String> = emptyList(),
  val thresholds: Thresholds = Thresholds(),
  val trustedSenders: List<String> = emptyList(),
  val brands: List<Brand> = emptyList(),
  val urlShorteners: List<String> = emptyList(),
  val blockedHosts: List<String> = emptyList(),
  val scamNumberPrefixes: List<String> = emptyList(),
  val attackForms: List<AttackForm> = emptyList(),
) {
  /**
   * Compiled once on first access and reused for this instance; every pattern matches
   * case-insensitively.
   */
  val clearMoneyAskRegexes: List<Regex> by lazy {
    lists.clearMoneyAskPatterns.map { Regex(it, RegexOption.IGNORE_CASE) }
  }

  companion object {
    private val json = Json {
      // Fields this class lacks are skipped rather than failing the decode; absent fields take
      // their declared defaults.
      ignoreUnknownKeys = true
      isLenient = false
    }

    // Reads the bundled resource, falling back to the embedded copy when it is missing.
    private val builtInLazy: ShieldRules by lazy {
      val raw = ShieldRules::class.java.classLoader
        ?.getResourceAsStream("shield/shield-rules.v1.json")
        ?.bufferedReader()
        ?.use { it.readText() }
      parse(raw ?: BuiltInShieldRulesJson.TEXT)
    }

    /**
     * Malformed JSON throws here instead of returning defaults.
     */
    fun parse(text: String): ShieldRules =
      json.decodeFromString<ShieldRules>(text).sanitized()

    /**
     * Returns the same instance on every call.
     */
    fun builtIn(): ShieldRules = builtInLazy
  }
}
