package com.pritevo.app.shield.pack

/**
 * Interprets a [ShieldRules] pack against a [ScamInput].
 *
 * Stateless apart from the pack binding and the warm flag, so a single instance is shared freely.
 * Behaviour is driven entirely by the pack: the feature vector is the fixed link and sender
 * features plus the pack's own language and context signals, and rules are evaluated as data.
 *
 * **Untrusted input, budgeted work.** The combined, *capped* text (see
 * [ShieldLimits]) is lower-cased and stripped of URLs once per message, then
 * handed to every pattern rule. Each rule is charged against the run's
 * [ShieldBudget]; a rule that exceeds it is skipped and noted in
 * [ScamAssessment.skipped] instead of failing the run.
 *
 * @param disabled pack rule ids to skip this run.
 * @param limits caps on input size and evaluation work.
 * @param observe when true, the assessment also carries the active features and
 *   the observed patterns that match. Off by default.
 * @param index when true, the pack's prefilter index scans the text once per
 *   message and its result is handed to rule evaluation. Off by default.
 */
class ShieldEngine(
    private val rules: ShieldRules,
    private val disabled: Set<String> = emptySet(),
    private val limits: ShieldLimits = ShieldLimits.DEFAULT,
    private val observe: Boolean = false,
    private val index: Boolean = false,
) {

    /** True after the first pass completes. */
    @Volatile
    private var warm: Boolean = false

    /**
     * Scores one message. Exceeding the budget yields a partial assessment,
     * not an exception.
     */
    fun assess(input: ScamInput): ScamAssessment {
        // Captured before either pass so that only a call that began cold can trigger the re-run
        // below, even though `warm` is set later.
        val cold = !warm
        val raw = combined(input)
        // Count messages the cap cuts short.
        if (limits.cap(raw).length != raw.length) {
            // The cap is re-applied inside `evaluate`, so this check only counts messages and does
            // not change the text.
            ShieldLimitStats.truncated.incrementAndGet()
        }
        // The budget is returned alongside the assessment so its `byTime` flag can decide whether
        // to re-run.
        val (first, budget) = evaluate(input, raw, ShieldBudget(limits))
        var assessment = first

        // A *cold* pass that ran out of time is re-run on the now-warm engine:
        // otherwise the first message after start-up would be the one most
        // likely to come back missing rules.
        if (cold && budget.byTime && first.skipped.isNotEmpty()) {
            ShieldLimitStats.coldReruns.incrementAndGet()
            // The re-run gets a fresh budget and happens at most once. Its result replaces the
            // first even if it also skipped rules.
            assessment = evaluate(input, raw, ShieldBudget(limits)).first
        }
        warm = true

        // Counts the assessment actually returned, not a discarded cold pass.
        if (assessment.skipped.isNotEmpty()) {
            ShieldLimitStats.overBudget.incrementAndGet()
            ShieldLimitStats.skippedRules.addAndGet(assessment.skipped.size.toLong())
        }
        return assessment
    }

    /**
     * Runs the evaluation path once over a benign sample message and discards
     * the result, so the first real message does not pay for a cold start.
     * Returns the warm-up's own duration in milliseconds.
     */
    fun warmUp(): Long {
        val started = System.nanoTime()
        val input = WARM_UP
        val text = combined(input)
        if (index) rules.index          // build the prefilter index
        evaluate(input, text, ShieldBudget(limits, false))
        // Touch every pattern through `find()` as well.
        val stripped = rules.urlLike.matcher(text.lowerSimple()).replaceAll(" ")
        // Every pattern in the pack is run, including those only disabled rules use. The warm-up
        // text is short, so it is not capped.
        for (pattern in rules.patterns.values) pattern.matcher(stripped).find()
        warm = true
        // Integer division truncates, so a 1.9 ms warm-up reports 1.
        return (System.nanoTime() - started) / 1_000_000
    }

    /**
     * Instrumented evaluation for the tests and the lab: returns the assessment
     * plus an account of the work it took.
     */
    internal fun measure(input: ScamInput): Pair<ScamAssessment, ShieldRunStats> {
        val stats = ShieldRunStats()
        return evaluate(input, combined(input), ShieldBudget(limits), stats).first to stats
    }

    /**
     * A null subject becomes empty, so the text then starts with a newline. The newline keeps the
     * subject's last word apart from the text's first word.
     */
    private fun combined(input: ScamInput): String =
        "${input.subject ?: ""}\n${input.text}"

    // ---------------------------------------------------------------------

    private fun evaluate(
        input: ScamInput,
        text: String,
        budget: ShieldBudget,
        stats: ShieldRunStats? = null,
    ): Pair<ScamAssessment, ShieldBudget> {
        val pack = rules
        val sender = input.sender
        // Capping comes before lower-casing and URL stripping, so the work that follows is bounded
        // by the cap.
        val capped = limits.cap(text)
        // URLs become a space, not nothing, so words on either side do not fuse into one token.
        val clean = pack.urlLike.matcher(capped.lowerSimple()).replaceAll(" ")
        val reasons = mutableListOf<String>()
        val fired = mutableListOf<String>()
        var score = 0.0
        fun add(weight: Double, id: String, reason: String) {
            score += weight
            fired.add(id)
            reasons.add(reason)
        }

        // --- identity & link analysis ---
        val isVip = sender?.isVip == true
        val unknownSender = sender == null || (!sender.isVip && sender.repliesByMeLast90d == 0)

        var onShortener = false
        var unofficialHost: String? = null  // first host that is not plainly trusted
        var cheapTldHost: String? = null    // first host on a suspicious TLD
        var firstHost: String? = null
        val links = input.links
        for (url in links) {
            val host = LinkAnalysis.hostOf(url).lowerSimple()
            // A link with no parseable host is ignored entirely and can never become `firstHost`.
            if (host.isEmpty()) continue
            if (firstHost == null) firstHost = host
            val shortener = LinkAnalysis.isShortener(pack, host)
            val lookalike = LinkAnalysis.matchLookalikeBrand(pack, host)
            if (lookalike != null) {
                // Weights add up per link, so two lookalike links count twice. The total is
                // clamped at 1.0 further down.
                add(
                    pack.lookalikeWeight, "link.lookalike",
                    fillTemplate(
                        pack.lookalikeReason,
                        mapOf("host" to host, "brandDomain" to lookalike.realDomain),
                    ),
                )
            }
            val tld = LinkAnalysis.tldOf(host)
            if (tld != null && tld in pack.suspiciousTlds) {
                add(pack.cheapTldWeight, "link.cheapTld", fillTemplate(pack.cheapTldReason, mapOf("host" to host, "tld" to tld)))
                if (cheapTldHost == null) cheapTldHost = host
            }
            if (shortener) {
                add(pack.shortenerWeight, "link.shortener", fillTemplate(pack.shortenerReason, mapOf("host" to host)))
                onShortener = true
            }
            // A lookalike, a shortener or an untrusted host counts as unofficial.
            if (!(lookalike == null && !shortener && LinkAnalysis.isTrustedHost(pack, host)) &&
                unofficialHost == null
            ) {
                unofficialHost = host
            }
        }

        // Does the first linked host match the sender the text claims to be?
        val claimed = LinkAnalysis.claimedSender(input.text)
        // The comparison uses the first host, even when the unofficial host came from a later
        // link. A shortener anywhere among the links suppresses the mismatch.
        val claimHostMismatch = claimed != null &&
            unofficialHost != null && !onShortener && firstHost != null &&
            !LinkAnalysis.hostMatchesClaim(firstHost, claimed)

        // A display name that claims a brand is a mismatch unless one of the
        // sender's own handles belongs to that brand.
        val claimedBrand = sender?.let { LinkAnalysis.displayNameClaimsBrand(pack, it.displayName) }
        val displayNameMismatch = sender != null && claimedBrand != null &&
            sender.handles.none { handle ->
                val address = handle.lowerSimple()
                // With no '@', `substringAfterLast` returns the whole handle.
                val domain = address.substringAfterLast('@')
                claimedBrand.domains.any { address.contains(it) } ||
                    LinkAnalysis.label(domain) == claimedBrand.name
            }
        val sourceApp = input.sourceApp

        // --- feature valuation ---
        // Tokens are built lazily: a run may never need them.
        val tokens by lazy(LazyThreadSafetyMode.NONE) { Tokens.of(clean) }

        // Insertion order is kept, so `observed` lists the `f:` features in this order.
        val features = linkedMapOf(
            "unknownSender" to unknownSender,
            "isVip" to isVip,
            "hasLinks" to links.isNotEmpty(),
            "onShortener" to onShortener,
            "unofficialHost" to (unofficialHost != null),
            "cheapTldHost" to (cheapTldHost != null),
            "chatAppSource" to pack.chatApps.any { it in sourceApp },
            "claimHostMismatch" to claimHostMismatch,
            "displayNameMismatch" to displayNameMismatch,
        )

        // Language and context exist only on schema>=2, so a v1 pack keeps
        // its original feature set.
        if (pack.schema >= 2) {
            // With no word sets, or no clear winner, every `lang.*` feature is false.
            val language = if (pack.langWords.isEmpty()) null else language(pack.langWords, tokens)
            for (lang in pack.langWords.keys) features["lang.$lang"] = (lang == language)
            for (feature in pack.contextFeatures) {
                features["ctx.$feature"] = feature in input.context
            }
        }

        val vars = HashMap<String, String>()
        unofficialHost?.let { vars["unofficialHost"] = it }
        cheapTldHost?.let { vars["cheapTldHost"] = it }
        claimed?.let { vars["claimed"] = it }
        firstHost?.let { vars["claimHost"] = it }
        sender?.let { vars["displayName"] = it.displayName }
        claimedBrand?.let { vars["brandDomain"] = it.realDomain }
        // "whatsapp" is checked first, so a source matching both labels is treated as WhatsApp.
        vars["sourceLabel"] = when {
            "whatsapp" in sourceApp -> "WhatsApp number"
            "sms" in sourceApp || "messaging" in sourceApp -> "SMS number"
            else -> "chat"
        }

        val literals: BooleanArray? =
            if (index) pack.index.scan(clean) else null

        // --- evaluate detection rules as data ---
        val ctx = EvalContext(pack, clean, features, budget, literals) { Tokens.joined(tokens) }
        val firedRules = HashSet<String>()
        var skipped: MutableList<String>? = null

        // Rules run in pack order. A fallback is suppressed only if its parent appears earlier and
        // fired. A disabled or skipped parent leaves the fallback free to run.
        for (rule in pack.rules) {
            if (rule.id in disabled) continue
            // `elseOf` makes a rule a fallback: it is skipped once its parent has fired.
            val parent = rule.elseOf
            if (parent != null && parent in firedRules) continue

            // `skipped` stays null until the first skip, which lets `observed` tell whether every
            // rule was evaluated.
            val fired_ = try {
                rule.condition.eval(ctx)
            } catch (_: ShieldBudgetExceeded) {
                // A rule we could not afford to evaluate contributes nothing,
                // but it is recorded as skipped.
                (skipped ?: mutableListOf<String>().also { skipped = it }).add(rule.id)
                false
            }
            if (fired_) {
                firedRules.add(rule.id)
                add(rule.weight, rule.id, fillTemplate(rule.reason, vars))
            }
        }

        // For example, weights 0.6 + 0.7 give 1.0, and the threshold is compared against the
        // clamped value.
        val clamped = if (score > 1.0) 1.0 else score
        // Optional diagnostics: active features, plus matching observed
        // patterns when no rule was skipped.
        val hits = if (observe) observed(ctx, features, skipped == null) else emptySet()
        stats?.let {
            it.patternRuns = ctx.runs
            it.indexSkips = ctx.indexSkips
            it.scannedChars = budget.scanned
            // Counted only when the prefilter index actually scanned the text.
            it.prefilterChars = if (literals != null) clean.length.toLong() else 0L
        }
        return ScamAssessment(
            clamped,
            reasons,
            fired,
            clamped >= pack.threshold,
            skipped ?: emptyList(),
            hits,
        ) to budget
    }

    /**
     * The active features as `f:<name>`, followed by the [OBSERVED_PATTERNS]
     * that match when [patternsKnown] is set. If the budget runs out while
     * matching, only the features are returned.
     */
    private fun observed(
        ctx: EvalContext,
        features: Map<String, Boolean>,
        patternsKnown: Boolean,
    ): Set<String> {
        val out = mutableSetOf<String>()
        features.forEach { (name, value) -> if (value) out += "f:$name" }
        // Once a rule has been skipped, pattern matching is not attempted here.
        if (!patternsKnown) return out
        val matched = mutableListOf<String>()
        try {
            for (id in OBSERVED_PATTERNS) {
                // Ids the pack does not define are ignored. Matching charges the same budget as
                // the rules.
                if (id in rules.patterns && ctx.pattern(id)) matched += id
            }
        } catch (_: ShieldBudgetExceeded) {
            // All or nothing: matches found before the budget ran out are discarded.
            return out
        }
        out += matched
        return out
    }

    companion object {
        /** Fixed order for the observed patterns. */
        val OBSERVED_PATTERNS: List<String> = listOf(
            "iban", "phoneNumber", "codeRequest", "investCrypto", "walletBait", "urgency", "paymentAsk",
        )

        /** The warm-up fixture: a routine, benign message with one link. */
        private val WARM_UP = ScamInput(
            null,
            "Hi! See you at 4 tomorrow after school, here are the photos of the trip: https://example.com/album",
            listOf("https://example.com/album"),
            "com.whatsapp",
            null,
        )

        /**
         * The language whose basic-word set wins *most clearly*: a language
         * wins only if it beats the runner-up.
         */
        internal fun language(
            langWords: Map<String, Set<String>>,
            tokens: List<String>,
        ): String? {
            // Each distinct word counts once, however often it repeats.
            val set = tokens.toSet()
            val scored = langWords.mapValues { (_, words) -> set.count { it in words } }
            var best: String? = null
            var bestN = 0
            var second = 0
            for ((lang, n) in scored) {
                // On a tie the earlier language stays best, but the else branch raises `second` to
                // match. For example, en 3 and de 3 give null, en 3 and de 1 give en, and en 1
                // alone gives null.
                if (n > bestN) {
                    second = bestN
                    bestN = n
                    best = lang
                } else if (n > second) {
                    second = n
                }
            }
            // At least two basic words are required, so a single word
            // cannot tip a language.
            return if (bestN >= 2 && bestN > second) best else null
        }
    }
}
