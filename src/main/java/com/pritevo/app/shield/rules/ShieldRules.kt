/*
 * Defines the serializable detection-rules model and how it is read. parse decodes JSON and then
 * sanitizes every list, so blank entries, blank-token brands and unusable attack forms are removed
 * before the rules are used. builtIn returns one cached instance, loaded once from a classpath
 * resource or from the embedded text when that resource cannot be opened. Every field has a
 * default, so a JSON object that omits a key still decodes.
 */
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
   * Compiled on first access, not during parse, so an invalid pattern throws here rather than
   * making parse fail.
   */
  val clearMoneyAskRegexes: List<Regex> by lazy {
    lists.clearMoneyAskPatterns.map { Regex(it, RegexOption.IGNORE_CASE) }
  }

  companion object {
    private val json = Json {
      // Unknown keys are skipped, so rule files with extra fields still decode; non-lenient mode
      // rejects non-standard JSON such as unquoted keys.
      ignoreUnknownKeys = true
      isLenient = false
    }

    // Reads the bundled resource, falling back to the embedded copy when it is missing.
    private val builtInLazy: ShieldRules by lazy {
      // A null class loader or a missing resource makes this chain yield null, which selects the
      // embedded fallback.
      val raw = ShieldRules::class.java.classLoader
        ?.getResourceAsStream("shield/shield-rules.v1.json")
        ?.bufferedReader()
        ?.use { it.readText() }
      parse(raw ?: BuiltInShieldRulesJson.TEXT)
    }

    /**
     * Decoding errors propagate to the caller; applyFetched and load wrap this call in
     * runCatching.
     */
    fun parse(text: String): ShieldRules =
      json.decodeFromString<ShieldRules>(text).sanitized()

    fun builtIn(): ShieldRules = builtInLazy
  }
}

/**
 * Blank entries are dropped from the rule lists instead of rejecting the
 * whole rules file.
 */
private fun List<String>.nonBlank() = filter { it.isNotBlank() }

fun ShieldRules.sanitized(): ShieldRules = copy(
    lists = lists.sanitized(),
    feedChannels = feedChannels.nonBlank(),
    trustedSenders = trustedSenders.nonBlank(),
    brands = brands.mapNotNull { brand ->
        val token = brand.token.trim()
        // Kept brands store the trimmed token, so " bank " becomes "bank".
        if (token.isEmpty()) null
        else brand.copy(token = token, domains = brand.domains.nonBlank())
    },
    urlShorteners = urlShorteners.nonBlank(),
    blockedHosts = blockedHosts.nonBlank(),
    scamNumberPrefixes = scamNumberPrefixes.nonBlank(),
    attackForms = attackForms.mapNotNull { form ->
        // Forms without `all` groups, or with a group left empty after dropping blanks, are removed.
        val safeAll = form.all.map { it.nonBlank() }
        // Example: all = [["a", " "], []] cleans to [["a"], []], and the empty second group
        // removes the form; any and none may end up empty.
        if (safeAll.isEmpty() || safeAll.any { it.isEmpty() }) null
        else form.copy(all = safeAll, any = form.any.nonBlank(), none = form.none.nonBlank())
    },
)

/**
 * Only blank entries are removed; other entries are not trimmed, so " x " stays as it is.
 */
private fun RuleLists.sanitized(): RuleLists = RuleLists(
    otpWords = otpWords.nonBlank(),
    otpSafeWarnings = otpSafeWarnings.nonBlank(),
    otpMoneyDisqualifiers = otpMoneyDisqualifiers.nonBlank(),
    otpDisqualifiers = otpDisqualifiers.nonBlank(),
    urgency = urgency.nonBlank(),
    money = money.nonBlank(),
    valuables = valuables.nonBlank(),
    valuablesRequestMarkers = valuablesRequestMarkers.nonBlank(),
    moneyAskMarkers = moneyAskMarkers.nonBlank(),
    readerAskMarkers = readerAskMarkers.nonBlank(),
    strongUrgency = strongUrgency.nonBlank(),
    clearMoneyAskMarkers = clearMoneyAskMarkers.nonBlank(),
    clearMoneyAskPatterns = clearMoneyAskPatterns.nonBlank(),
    ambiguousMoney = ambiguousMoney.nonBlank(),
    moneyRequestMarkers = moneyRequestMarkers.nonBlank(),
    identity = identity.nonBlank(),
    identityClaimMarkers = identityClaimMarkers.nonBlank(),
    isolation = isolation.nonBlank(),
    romance = romance.nonBlank(),
    techSupport = techSupport.nonBlank(),
)
