/*
 * Turns a JSON rule pack into an immutable ShieldRules, rejecting any malformed pack with an
 * exception instead of returning a partial one. Parsing follows a fixed order. It reads the schema
 * and lists first, then words and patterns, then rules, so that the names an expression refers to
 * exist before they are checked. parseExpr walks each rule's condition recursively, building atoms
 * and all/any/not/atLeast nodes. It also records every word list a t: atom uses in a shared
 * mutable set, and that set later becomes tokenKeys. The TLD set and the pattern index are derived
 * lazily on first use, and fillTemplate later expands reason placeholders that parse has already
 * checked.
 */
package com.pritevo.app.shield.pack

import java.util.regex.Pattern
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Group 1 is the bare slot name, so "{host}" yields "host". The same regex both validates reasons
 * in parse and fills them in fillTemplate, which keeps the two in agreement.
 */
val PLACEHOLDER = Regex("\\{(\\w+)\\}")

/**
 * Fill a placeholder template's `{name}` slots from [vars]; an absent slot becomes
 * the empty string.
 */
fun fillTemplate(template: String, vars: Map<String, String>): String =
    PLACEHOLDER.replace(template) { vars[it.groupValues[1]].orEmpty() }

/**
 * A validated, immutable rule pack. All invariants are checked once at parse
 * time, so a parsed pack never holds a malformed expression tree.
 */
class ShieldRules private constructor(
    val threshold: Double,
    val version: String,
    internal val suspiciousTlds: Set<String>,
    internal val urlShorteners: List<String>,
    internal val urlShortenerSet: Set<String>,
    internal val scamAffixes: Set<String>,
    internal val neutralDomains: Set<String>,
    internal val chatApps: List<String>,
    internal val brands: List<Brand>,
    internal val words: Map<String, List<String>>,
    internal val patterns: Map<String, Pattern>,
    internal val urlLike: Pattern,
    internal val lookalikeWeight: Double,
    internal val cheapTldWeight: Double,
    internal val shortenerWeight: Double,
    internal val lookalikeReason: String,
    internal val cheapTldReason: String,
    internal val shortenerReason: String,
    internal val rules: List<Rule>,
    /** Source regexes by name; the pattern index is built from these. */
    internal val patternSources: Map<String, String>,
    val schema: Int = 1,
    internal val langWords: Map<String, Set<String>> = emptyMap(),
    internal val contextFeatures: Set<String> = emptySet(),
    /** Joined token forms of the word lists used by t: atoms. */
    internal val tokenKeys: Map<String, List<String>> = emptyMap(),
) {
    /** Common link TLDs, the suspicious TLDs and the TLDs of all listed domains, derived lazily. */
    internal val linkTlds: Set<String> by lazy {
        // Gathers the TLDs of shorteners, neutral domains and every brand domain. Domains for
        // which tldOf gives null are dropped rather than failing.
        val own = (urlShorteners + neutralDomains + brands.flatMap { it.domains })
            .mapNotNull { LinkAnalysis.tldOf(it) }
        // The declared type is a Set, so a TLD that appears in more than one source collapses into
        // one entry.
        ShieldLinks.COMMON_TLDS + suspiciousTlds + own
    }

    /** Pattern index, built lazily from the pattern sources, word lists and token keys. */
    internal val index: PatternIndex by lazy {
        // Built on first access from the source strings as they appear in the pack, together with
        // the word lists and the joined token forms.
        PatternIndex.build(patternSources, words, tokenKeys)
    }

    /** True when t: atoms or language word lists require tokenizing the input. */
    internal val needsTokens: Boolean get() = tokenKeys.isNotEmpty() || langWords.isNotEmpty()

    companion object {
        // The feature names accepted under any schema. Any other f: name must carry a lang. or
        // ctx. prefix and needs schema 2.
        private val FEATURES = setOf(
            "unknownSender", "isVip", "hasLinks", "onShortener", "unofficialHost",
            "cheapTldHost", "chatAppSource", "claimHostMismatch", "displayNameMismatch",
        )
        // matches() must cover the whole string, so "en" and "fil" pass while "EN" and "engl"
        // fail.
        private val LANG_CODE = Regex("[a-z]{2,3}")
        private val CTX_NAME = Regex("[A-Za-z0-9_.-]{1,64}")
        // The only names a rule reason may use inside braces. Any other placeholder rejects the
        // whole pack.
        private val TEMPLATE_VARS = setOf(
            "unofficialHost", "cheapTldHost", "host", "tld",
            "brandDomain", "claimed", "claimHost", "displayName", "sourceLabel",
        )

        // The public entry point always hardens patterns. The two-argument overload stays internal
        // so unhardened packs are limited to internal callers.
        fun parse(json: String): ShieldRules = parse(json, harden = true)

        /**
         * [harden] anchors leading digit runs to the start of the input
         * (RegexHardening) in every pattern except urlLike.
         */
        internal fun parse(json: String, harden: Boolean): ShieldRules {
            val root = Json.parseToJsonElement(json).obj()
            // Only an unquoted integer counts as the schema. A quoted "2", a missing key or 1.5
            // all become 0, which the next check rejects.
            val schema = (root["schema"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 0
            require(schema == 1 || schema == 2) { "unsupported rule pack schema ${root["schema"]}" }

            // Lists are read before rules because f:lang. and f:ctx. atoms are validated against
            // langWords and contextFeatures.
            val lists = root.req("lists").obj()
            val langWords = lists["langWords"]?.let { lw ->
                needs2(schema, "lists.langWords")
                lw.obj().mapValues { (lang, v) ->
                    require(lang.matches(LANG_CODE)) { "langWords: bad language code $lang" }
                    v.strings().also { words ->
                        words.forEach {
                            // Each entry must be exactly one token that already equals its
                            // lowerSimple form. This lets it be compared directly against
                            // lowercased, tokenized input.
                            require(Tokens.of(it) == listOf(it) && it.lowerSimple() == it) {
                                "langWords.$lang: '$it' is not one lowercase token"
                            }
                        }
                    }.toSet()
                }
            } ?: emptyMap()
            val contextFeatures = lists["contextFeatures"]?.let { cf ->
                needs2(schema, "lists.contextFeatures")
                cf.strings().onEach {
                    require(it.matches(CTX_NAME)) { "contextFeatures: bad name $it" }
                }.toSet()
            } ?: emptySet()
            // Starts empty and is filled only by parseExpr when it meets t: atoms. It must be
            // complete before tokenKeys is built below.
            val tokenListNames = mutableSetOf<String>()
            val words = root.req("words").obj().mapValues { it.value.strings() }
            val patternJson = root.req("patterns").obj()
            val patternSources = patternJson.mapValues { it.value.str() }
            // urlLike is compiled from its source unchanged; every other pattern goes through
            // anchorLeadingDigitRuns when harden is true.
            val patterns = patternJson.mapValues { (name, el) ->
                RegexCompat.compile(
                    if (harden && name != "urlLike")
                        RegexHardening.anchorLeadingDigitRuns(el.str()) else el.str(),
                )
            }
            val linkWeights = root.req("linkWeights").obj()
            val linkReasons = root.req("linkReasons").obj()
            val urlShorteners = lists.req("urlShorteners").strings()

            val rules = mutableListOf<Rule>()
            val ids = mutableSetOf<String>()
            // Rules are processed in array order, which is what lets elseOf refer only to rules
            // listed before this one.
            for (r in root.req("rules").array()) {
                val o = r.obj()
                val id = o.req("id").str()
                // An explicit JSON null is treated the same as an absent elseOf.
                val elseOf = o["elseOf"]?.let { if (it is JsonNull) null else it.str() }
                require(ids.add(id)) { "duplicate rule id $id" }
                // An id is accepted here only if an earlier rule in the array already added it to
                // ids.
                require(elseOf == null || elseOf in ids) { "rule $id: elseOf $elseOf is not an earlier rule" }
                val reason = o.req("reason").str()
                // Every placeholder in the reason is checked now, so "{host}" passes while "{url}"
                // fails at parse time instead of silently filling as empty later.
                for (ph in PLACEHOLDER.findAll(reason)) {
                    require(ph.groupValues[1] in TEMPLATE_VARS) { "rule $id: unknown placeholder ${ph.value}" }
                }
                rules.add(
                    Rule(
                        id = id,
                        weight = o.req("weight").num(),
                        reason = reason,
                        elseOf = elseOf,
                        `when` = parseExpr(patterns, words, tokenListNames, langWords, contextFeatures, schema, o.req("when")),
                    ),
                )
            }

            // getValue cannot miss here, because a t: atom is only accepted after its list name
            // has been checked against words.
            val tokenKeys = tokenListNames.associateWith { name ->
                words.getValue(name).map { w ->
                    val t = Tokens.of(w)
                    // A word that yields no tokens could never match tokenized input, so it
                    // rejects the pack.
                    require(t.isNotEmpty()) {
                        "word list $name (used by t:): '$w' has no letter or digit"
                    }
                    Tokens.joined(t)
                }
            }

            // version is optional. A missing key or a non-primitive value gives the empty string.
            return ShieldRules(
                schema = schema,
                version = (root["version"] as? JsonPrimitive)?.content.orEmpty(),
                threshold = root.req("threshold").num(),
                words = words,
                patterns = patterns,
                patternSources = patternSources,
                suspiciousTlds = lists.req("suspiciousTlds").strings().toSet(),
                urlShorteners = urlShorteners,
                urlShortenerSet = urlShorteners.toSet(),
                scamAffixes = lists.req("scamAffixes").strings().toSet(),
                neutralDomains = lists.req("neutralDomains").strings().toSet(),
                chatApps = lists.req("chatApps").strings(),
                brands = lists.req("brands").array().map {
                    val o = it.obj()
                    val main = o.req("realDomain").str()
                    val extra = o["realDomains"]?.let { rd ->
                        needs2(schema, "brand realDomains")
                        rd.strings()
                    } ?: emptyList()
                    // The primary domain always comes first, and distinct drops repeats. So
                    // realDomain "a.com" with realDomains ["a.com","b.com"] yields
                    // ["a.com","b.com"].
                    Brand(o.req("name").str(), main, (listOf(main) + extra).distinct())
                },
                langWords = langWords,
                contextFeatures = contextFeatures,
                rules = rules,
                tokenKeys = tokenKeys,
                urlLike = patterns["urlLike"] ?: throw IllegalArgumentException("missing pattern urlLike"),
                lookalikeWeight = linkWeights.req("lookalike").num(),
                cheapTldWeight = linkWeights.req("cheapTld").num(),
                shortenerWeight = linkWeights.req("shortener").num(),
                lookalikeReason = linkReasons.req("lookalike").str(),
                cheapTldReason = linkReasons.req("cheapTld").str(),
                shortenerReason = linkReasons.req("shortener").str(),
            )
        }

        // Guards the constructs that need schema 2 (langWords, contextFeatures, realDomains, t:
        // atoms and lang./ctx. features). Under schema 1 it throws with the name of the offending
        // construct.
        private fun needs2(schema: Int, what: String) =
            require(schema >= 2) { "$what needs schema 2" }

        // Recursive descent over one rule condition. Strings become atoms, and objects become
        // combinators whose children are parsed with the same shared context.
        private fun parseExpr(
            patterns: Map<String, Pattern>,
            words: Map<String, List<String>>,
            tokenListNames: MutableSet<String>,
            langWords: Map<String, Set<String>>,
            contextFeatures: Set<String>,
            schema: Int,
            e: JsonElement,
        ): Expr = when (e) {
            is JsonPrimitive -> {
                val s = e.str()
                // The split is at the first colon, so "p:a:b" gives kind "p" and name "a:b".
                val colon = s.indexOf(':')
                require(colon >= 0) { "bad atom $s" }
                val kind = s.substring(0, colon)
                val name = s.substring(colon + 1)
                when (kind) {
                    "p" -> { require(name in patterns) { "unknown pattern $name" }; PatternExpr(name) }
                    "w" -> { require(name in words) { "unknown word list $name" }; WordsExpr(name) }
                    "t" -> {
                        needs2(schema, "t: atom $s")
                        require(name in words) { "unknown word list $name" }
                        tokenListNames += name
                        TokensExpr(name)
                    }
                    "f" -> {
                        // A known built-in feature needs no further check and falls through to
                        // FeatureExpr below.
                        if (name in FEATURES) { /* closed set */ }
                        else if (name.startsWith("lang.")) {
                            needs2(schema, "feature $name")
                            require(name.removePrefix("lang.") in langWords) {
                                "unknown language feature $name"
                            }
                        } else if (name.startsWith("ctx.")) {
                            needs2(schema, "feature $name")
                            require(name.removePrefix("ctx.") in contextFeatures) {
                                "undeclared context feature $name"
                            }
                        } else {
                            throw IllegalArgumentException("unknown feature $name")
                        }
                        FeatureExpr(name)
                    }
                    else -> throw IllegalArgumentException("bad atom $s")
                }
            }
            else -> {
                val m = e.obj()
                // Keys are tested in the fixed order all, any, not, atLeast. An object carrying
                // several of them is read as the first one found, and other keys are ignored.
                when {
                    "all" in m -> AllExpr(m.getValue("all").array().map {
                        parseExpr(patterns, words, tokenListNames, langWords, contextFeatures, schema, it)
                    })
                    "any" in m -> AnyExpr(m.getValue("any").array().map {
                        parseExpr(patterns, words, tokenListNames, langWords, contextFeatures, schema, it)
                    })
                    "not" in m -> NotExpr(
                        parseExpr(patterns, words, tokenListNames, langWords, contextFeatures, schema, m.getValue("not")),
                    )
                    "atLeast" in m -> {
                        val a = m.getValue("atLeast").obj()
                        // n must be an integer primitive; anything else rejects the pack with "bad
                        // atLeast.n".
                        val n = (a.req("n") as? JsonPrimitive)?.intOrNull
                            ?: throw IllegalArgumentException("bad atLeast.n")
                        AtLeastExpr(n, a.req("of").array().map {
                            parseExpr(patterns, words, tokenListNames, langWords, contextFeatures, schema, it)
                        })
                    }
                    else -> throw IllegalArgumentException("bad expression")
                }
            }
        }

        // Every required-key lookup goes through here, so a missing key names itself in the
        // exception message.
        private fun JsonObject.req(key: String): JsonElement =
            this[key] ?: throw IllegalArgumentException("missing key $key")

        private fun JsonElement.obj(): JsonObject =
            this as? JsonObject ?: throw IllegalArgumentException("expected an object")
        private fun JsonElement.array(): JsonArray =
            this as? JsonArray ?: throw IllegalArgumentException("expected an array")
        // Accepts only JSON string literals, so 5 or true where a string is expected throws.
        private fun JsonElement.str(): String =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("expected a string")
        private fun JsonElement.strings(): List<String> = array().map { it.str() }
        private fun JsonElement.num(): Double =
            (this as? JsonPrimitive)?.doubleOrNull ?: throw IllegalArgumentException("expected a number")
    }
}
