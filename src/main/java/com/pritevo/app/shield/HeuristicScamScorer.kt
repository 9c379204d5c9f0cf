package com.pritevo.app.shield

import com.pritevo.app.shield.rules.AttackForm
import com.pritevo.app.shield.rules.ShieldRules
import com.pritevo.app.shield.rules.ShieldRulesStore

/**
 * The shipped scam heuristic: deterministic keyword + structural matching over
 * message content, with sender context.
 *
 * The regex/keyword catalogs are not compiled into the scorer: they come from
 * the [ShieldRules] it is given, by default the current rules from
 * [ShieldRulesStore].
 */
class HeuristicScamScorer(
    private val rules: ShieldRules = ShieldRulesStore.current(),
) : ScamScorer {

    // The delivery-channel whitelist from the rules, parsed defensively: an
    // unrecognised channel name is dropped rather than crashing the scorer.
    private val feedChannels: Set<Channel> = rules.feedChannels
        .mapNotNull { runCatching { Channel.valueOf(it) }.getOrNull() }
        .toSet()

    /**
     * "There is someone specific here to act on": a sentence addressed to the
     * READER, or an action aimed at them. These look for reader address + an
     * action, never for a topic.
     */
    // Precompiled once per scorer, not once per message. IGNORE_CASE so a pattern
    // matches whichever case the message uses.
    private val readerAddressRegexes: List<Regex> = listOf(
        // Dutch "je/jij/jou/jouw/uw" and the formal "u" (one letter, hence the guards
        // so it cannot match the "u" inside another word)
        """\b(je|jij|jou|jouw|uw)\b""",
        """(?<![\p{L}\p{N}.])u(?![\p{L}\p{N}.])""",
        // English "you / your / yours"
        """\b(you|your|you're|yours)\b""",
        // a salutation naming the readers (Dutch + English)
        """\b(beste|lieve|geachte)\s+(leden|vrienden|beleggers|investeerders|abonnees|volgers)\b""",
        """\bdear\s+(members|friends|investors|subscribers|followers)\b""",
        // an action aimed at them: invest/deposit/register/...
        """\b(investeer|stort|koop|trade|profiteer|reageer|registreer)\s+(nu|hier|direct|vandaag|mee|via|bij)\b""",
        """\binvesteer\b""",
        """\b(dm|pm|app|bel|mail|whatsapp|stuur)\s+(me|mij|ons)\b""",
        """\bstuur\s+(een\s+)?(dm|bericht|pm)\b""",
        """\bdoe\s+mee\b""",
        // two-word action in an English sentence ("message us for info")
        """\b(dm|pm|message|text|contact|email|whatsapp|call|reply\s+to|write\s+to)\s+(me|us)\b""",
        // giving the writer something ("send me the token")
        """\b(send|give)\s+(me|us)\b""",
        // a call to JOIN or DO something — "join us", "invest now", "buy today"
        """\b(join|invest|deposit|buy|sign\s+up|register|subscribe|click|tap|follow|start\s+(investing|trading))\s+(now|today|here|us|with\s+us|the\s+link|this\s+link|below|immediately|asap)\b""",
        """\bget\s+in\s+touch\b""",
        // pointing at a link aimed at the reader: "click the link below"
        """\b(click|tap)\s+(the\s+)?(link|here|below)\b""",
        // being brought INTO a group or chat: "join our group / signals channel"
        """\bjoin\s+(our|the|my)\s+(group|channel|vip|team|community|signals?|chat)\b""",
        // Dutch imperatives/invitations: "klik hier", "meld je aan", "word lid",
        // "neem contact op", "schrijf je in" — an ask aimed at the READER
        """\b(klik\s+hier|meld\s+(je|u)\s+aan|word\s+lid|neem\s+contact|schrijf\s+(je|u)\s+in|sluit\s+(je|u)\s+aan)\b""",
    ).map { Regex(it, RegexOption.IGNORE_CASE) }

    override fun assess(message: IncomingMessage): ScamAssessment {
        val text = message.text

        // A one-time code delivered for the user to read is the verification flow
        // they initiated, not an attack.
        if (isDeliveredOneTimeCode(text)) {
            return ScamAssessment(0f, ScamBand.LOW, null, emptySet())
        }

        // A public feed posts INFORMATION (a price, a chart, an analysis), not
        // INSTRUCTIONS to one reader. A feed message with no ask in it is not an
        // attack.
        if (isFeedPostWithoutAsk(message)) {
            // This return comes before any URL analysis, so a lookalike or blocked link in a feed
            // post with no ask still scores LOW.
            return ScamAssessment(0f, ScamBand.LOW, null, emptySet())
        }

        val form = matchedAttackForm(message)
        // A money attack form is a MONEY ask even when it names no amount.
        val formImpliesMoneyAsk = form != null && form.id in MONEY_ATTACK_FORM_IDS
        val signals = buildSet {
            if (text.matchesAny(rules.lists.urgency)) add(ScamSignal.ARTIFICIAL_URGENCY)
            if (text.matchesAny(rules.lists.money) ||
                (text.matchesAny(rules.lists.ambiguousMoney) &&
                    text.matchesAny(rules.lists.moneyRequestMarkers)) ||
                (text.matchesAny(rules.lists.valuables) &&
                    text.matchesAny(rules.lists.valuablesRequestMarkers))
            ) add(ScamSignal.FINANCIAL_REDIRECTION)
            if (text.matchesAny(rules.lists.identity)) add(ScamSignal.UNVERIFIED_IDENTITY)
            if (text.matchesAny(rules.lists.isolation)) add(ScamSignal.ISOLATION_TACTIC)
            if (formImpliesMoneyAsk) add(ScamSignal.FINANCIAL_REDIRECTION)
        }

        // Category: a matched attack form takes its own category (adjusted for a
        // known contact). Otherwise the signal-combination rules decide. The
        // result is then checked against what the text actually backs.
        val rawCategory = if (form != null) {
            // An unrecognised category name in the rules becomes null instead of throwing.
            categoryForKnownContact(runCatching { ScamCategory.valueOf(form.category) }.getOrNull(), message.fromKnownContact)
        } else {
            categorize(signals, text, message.fromKnownContact)
        }
        // Elevated immunity for this category boosts the score below.
        val elevated = ImmunityState.isElevated(rawCategory)
        val category = categoryBackedByText(rawCategory, signals,
            isExplicitMoneyAsk(text) || formImpliesMoneyAsk,
        )

        // Four distinct signals at 0.25 each, so the content part runs 0 to 1.
        // FINANCIAL_REDIRECTION counts once even when added twice, since this is a set. Example:
        // urgency plus money from a stranger is 0.5 plus unknownContactBonus.
        val base = signals.size / 4f + when {
            !message.fromKnownContact -> rules.thresholds.unknownContactBonus
            else -> rules.thresholds.knownContactBonus
        }
        // The sharpest signal combination: an unverified identity asking for
        // money, from a stranger, is near-decisive on its own. A KNOWN contact
        // is never floored high.
        var score = if (!message.fromKnownContact &&
            ScamSignal.UNVERIFIED_IDENTITY in signals &&
            ScamSignal.FINANCIAL_REDIRECTION in signals
        ) {
            // This floor replaces the base score instead of adding to it, so the contact bonus
            // does not apply here.
            0.95f
        } else {
            base
        }
        if (elevated) score += rules.thresholds.immunityBoost
        // Keeps the score in 0 to 1 after the immunity boost.
        score = score.coerceIn(0f, 1f)

        // The band is read from the score before the attack-form override below. A matched form
        // forces HIGH whatever the thresholds say.
        var band = when {
            score >= rules.thresholds.high -> ScamBand.HIGH
            score >= rules.thresholds.medium -> ScamBand.MEDIUM
            else -> ScamBand.LOW
        }
        if (form != null) {
            score = maxOf(score, 0.95f)
            band = ScamBand.HIGH
        }

        // A lookalike domain only counts when the message also carries signals,
        // an attack form, or an ask aimed at the reader.
        val url = urlVerdict(text)
        val onLookalike = corroboratedLookalike(
            text,
            signals,
            formMatched = form != null,
        )
        // Neither a lookalike nor a blocked host: score on the message content.
        if (onLookalike == null && url.blockedHost == null) {
            // A shortener is worth a closer look, never a verdict on its own.
            if (url.shortener != null && signals.isNotEmpty() && band == ScamBand.LOW) {
                // A shortener only lifts LOW to MEDIUM, and only when a signal is present. It
                // never reaches HIGH.
                band = ScamBand.MEDIUM
            }
            return ScamAssessment(
                score = score,
                band = band,
                category = category,
                signals = signals,
                attackForm = form?.id,
            )
        }
        return ScamAssessment(
            score = maxOf(score, 0.95f),
            band = ScamBand.HIGH,
            category = if (onLookalike != null) ScamCategory.AUTHORITY_IMPERSONATION else category,
            // UNVERIFIED_IDENTITY is the honest label for "claims to be a company
            // it demonstrably is not".
            signals = if (onLookalike != null) {
                // Set union, so an existing UNVERIFIED_IDENTITY is not counted twice.
                signals + ScamSignal.UNVERIFIED_IDENTITY
            } else {
                signals
            },
            attackForm = form?.id,
        )
    }

    /** The attack form this message matches, if any. */
    fun matchedAttackForm(message: IncomingMessage): AttackForm? {
        // Same carve-outs as assess(): a delivered one-time code and a feed post
        // without an ask never match an attack form.
        if (isDeliveredOneTimeCode(message.text)) return null
        if (isFeedPostWithoutAsk(message)) return null
        return rawAttackForm(message)
    }

    /**
     * The first matching form wins, so the order of rules.attackForms decides which form is
     * reported.
     */
    private fun rawAttackForm(message: IncomingMessage): AttackForm? = rules.attackForms.firstOrNull {
        it.matches(message.text, message.fromKnownContact, rules)
    }

    /** An explicit request for money, or for valuables together with a request marker. */
    fun isExplicitMoneyAsk(text: String): Boolean =
        text.matchesAny(rules.lists.moneyAskMarkers) ||
            text.matchesAny(rules.lists.moneyRequestMarkers) ||
            (text.matchesAny(rules.lists.valuables) &&
                text.matchesAny(rules.lists.valuablesRequestMarkers))

    /**
     * Did the writer ask the reader to do something: a money ask, a reader-ask
     * marker, or a link combined with strong urgency.
     */
    fun asksReaderToAct(text: String): Boolean {
        return isExplicitMoneyAsk(text) || isClearMoneyAsk(text) ||
            text.matchesAny(rules.lists.readerAskMarkers) ||
            (Regex("""https?://|www\.""", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
                text.matchesAny(rules.lists.strongUrgency))
    }

    /**
     * A feed post with no instruction in it — see assess().
     */
    fun isFeedPostWithoutAsk(message: IncomingMessage): Boolean {
        // A configured feed channel, a broadcast, or any Telegram message.
        val fromPublicFeed = message.channel in feedChannels ||
            message.isBroadcast ||
            message.channel == Channel.TELEGRAM
        // A direct message from a non-feed channel is never treated as a feed post.
        if (!fromPublicFeed) return false
        // A feed that asks the reader to act is treated like any other message.
        if (asksReaderToAct(message.text)) return false
        // Raw form: this sits inside matchedAttackForm, so calling that would recurse.
        val form = rawAttackForm(message)
        if (form == null) return true
        // A non-money form on a feed with no ask passes as a feed post, so matchedAttackForm
        // returns null for it.
        if (form.id !in MONEY_ATTACK_FORM_IDS) return true
        // A money form on Telegram still passes as a feed post only when the
        // message does not address the reader.
        return message.channel == Channel.TELEGRAM && !addressesReader(message.text)
    }

    private fun addressesReader(text: String): Boolean =
        readerAddressRegexes.any { it.containsMatchIn(text) }

    /** A clear money ask: a marker from the rules list or one of the rules' regexes. */
    fun isClearMoneyAsk(text: String): Boolean =
        text.matchesAny(rules.lists.clearMoneyAskMarkers) ||
            rules.clearMoneyAskRegexes.any { it.containsMatchIn(text) }

    /** URL classification of the text. */
    fun urlVerdict(text: String): UrlAnalysis.UrlVerdict = UrlAnalysis.verdict(text, rules)

    /**
     * The lookalike brand the message's links point at, counted only when
     * corroborated by signals, a matched attack form, or an ask to the reader.
     */
    fun corroboratedLookalike(
        text: String,
        signals: Set<ScamSignal>,
        formMatched: Boolean,
    ): String? = urlVerdict(text).lookalike(corroborated =
        signals.isNotEmpty() || formMatched || asksReaderToAct(text))

    /** A claim to be someone specific, per the identity-claim markers. */
    fun isIdentityClaim(text: String): Boolean = text.matchesAny(rules.lists.identityClaimMarkers)

    /**
     * Evidence strong enough to file a conversation as a remembered scam.
     */
    fun isStrongHistoryEvidence(text: String, signals: Set<ScamSignal>): Boolean =
        signals.size >= 2 || isClearMoneyAsk(text) || isIdentityClaim(text)

    /**
     * A one-time code delivered TO the user, not a request for one. All must hold:
     *  - a code word from the OTP list;
     *  - a code-shaped token (4–8 digits with an optional short prefix, or a
     *    three-three code);
     *  - no disqualifier once the known safe warnings are removed, and no money
     *    disqualifier;
     *  - no link, and any host mentioned is a brand's own domain with no
     *    lookalike, blocked host or shortener.
     */
    fun isDeliveredOneTimeCode(text: String): Boolean {
        // The code-token regex only allows lowercase letters, so lowercasing first is what lets
        // "G-123456" match.
        val t = text.lowercase()
        if (!t.matchesAny(rules.lists.otpWords)) return false
        // Matches "482913", "g-4829" or "482 913". The lookarounds reject a token inside a longer
        // word or number, so a nine-digit number never counts.
        val hasCodeToken = Regex("""(?<![\w-])[a-z]{0,2}-?\d{4,8}(?![\w-])""")
            .containsMatchIn(t) || Regex("""(?<![\w-])\d{3}[ -]\d{3}(?![\w-])""").containsMatchIn(t)
        if (!hasCodeToken) return false
        // Disqualifiers are searched for in the text without the safe warnings
        // ("don't share this code") that legitimate code messages contain.
        var other = t
        // This is a literal replace on lowercased text, so a safe warning in the rules only
        // matches if it is written in lowercase.
        for (safe in rules.lists.otpSafeWarnings) other = other.replace(safe, " ")
        if (other.matchesAny(rules.lists.otpDisqualifiers)) return false
        // Checked on the full text, not the stripped one, so a safe warning can never hide a money
        // disqualifier.
        if (t.matchesAny(rules.lists.otpMoneyDisqualifiers)) return false
        // No IGNORE_CASE is needed because t is already lowercase. Any link at all rules out a
        // delivered code.
        if (Regex("""https?://|www\.""").containsMatchIn(t)) return false
        val url = UrlAnalysis.verdict(text, rules)
        return url.lookalikeOf == null &&
            url.hyphenLookalikeOf == null &&
            url.blockedHost == null &&
            url.shortener == null &&
            url.hosts.all { UrlAnalysis.isOwnDomainOfAnyBrand(it, rules) }
    }

    private fun categorize(
        signals: Set<ScamSignal>,
        text: String,
        fromKnownContact: Boolean,
    ): ScamCategory? = when {
        // Branches are tried in order and the first match wins, so grandparent/emergency outranks
        // romance when both would fit.
        signals.isEmpty() -> null
        // Unverified identity + money, from an unknown contact, is the textbook
        // grandparent/emergency pretext.
        !fromKnownContact &&
            ScamSignal.UNVERIFIED_IDENTITY in signals &&
            ScamSignal.FINANCIAL_REDIRECTION in signals -> ScamCategory.GRANDPARENT_EMERGENCY
        ScamSignal.FINANCIAL_REDIRECTION in signals &&
            text.matchesAny(rules.lists.romance) -> ScamCategory.ROMANCE_PIG_BUTCHERING
        // Deliberately omitted: PHISHING_CREDENTIAL_CAPTURE. The scorer doesn't
        // produce it from text alone.
        ScamSignal.ARTIFICIAL_URGENCY in signals &&
            ScamSignal.FINANCIAL_REDIRECTION in signals &&
            text.matchesAny(rules.lists.techSupport) -> ScamCategory.TECH_SUPPORT_TRAP
        // Only for unknown contacts. The same signals from a known contact fall through to null.
        !fromKnownContact &&
            ScamSignal.UNVERIFIED_IDENTITY in signals &&
            ScamSignal.ARTIFICIAL_URGENCY in signals -> ScamCategory.AUTHORITY_IMPERSONATION
        else -> null
    }

}
