package com.pritevo.app.shield.pack

import java.util.regex.Pattern

/**
 * Detection primitives for hosts, links and sender names. The brand, TLD, shortener and affix lists
 * they consult come from [ShieldRules].
 */
object LinkAnalysis {

    private const val FOLD_FROM = ""
    private const val FOLD_TO = ""

    private val AUTHORITY = "".toRegex()

    /** Second-level labels that, under a two-letter country TLD, belong to the public suffix. */
    private val SECOND_LEVEL = setOf("", "", "", "", "", "")

    private val WORD_SPLIT: Pattern = RegexCompat.compile("")

    private val CLAIM: Pattern = RegexCompat.compileCaseSensitive("")

    /** The host of a URL, without credentials, port, or brackets. Empty when the link has no authority. */
    fun hostOf(link: String): String {
        val m = AUTHORITY.find(link) ?: return ""
        var h = m.groupValues[1].substringAfterLast('@')            // drop user-info
        h = if (h.startsWith("[")) h.substring(1).substringBefore(']') else h.substringBefore(':')
        return h.lowerSimple()
    }

    /** The top-level domain label, or null for a single-label host. */
    fun tldOf(host: String): String? {
        val p = host.split('.')
        return if (p.size < 2) null else p.last()
    }

    /**
     * The registrable domain of a host.
     *
     * No public-suffix list is used: a two-letter TLD preceded by a label from [SECOND_LEVEL] keeps the
     * last three labels, every other host keeps the last two.
     */
    fun registrable(host: String): String {
        val p = host.split('.')
        if (p.size <= 2) return host
        return if (p.last().length == 2 && p[p.size - 2] in SECOND_LEVEL && p.size >= 3)
            p.subList(p.size - 3, p.size).joinToString(".")
        else p.subList(p.size - 2, p.size).joinToString(".")
    }

    /** The name part of a registrable domain: its first label. */
    fun label(host: String): String = registrable(host).split('.').first()

    fun isCheapTld(rules: ShieldRules, host: String): Boolean =
        tldOf(host)?.let { it in rules.suspiciousTlds } ?: false

    fun isShortener(rules: ShieldRules, host: String): Boolean =
        rules.urlShorteners.any { host == it || host.endsWith(".$it") }

    /**
     * Leetspeak expansions of [s]: `0`, `3`, `5` and `4` are folded back to `o`, `e`, `s` and `a`, and
     * `1` is read once as `l` and once as `i`.
     */
    fun deleet(s: String): List<String> {
        val plain = s.replace('0', 'o').replace('3', 'e').replace('5', 's').replace('4', 'a')
        return listOf(plain.replace('1', 'l'), plain.replace('1', 'i'))
    }

    /** True when [label] is [name] with one of the known scam affixes directly before or after it. */
    private fun glued(rules: ShieldRules, label: String, name: String): Boolean {
        if (label.startsWith(name)) return label.substring(name.length) in rules.scamAffixes
        if (label.endsWith(name)) return label.substring(0, label.length - name.length) in rules.scamAffixes
        return false
    }

    /**
     * A brand impersonation found in the host, or null.
     *
     * A host on one of the brand's own domains is never reported, nor is a host whose label is the brand
     * name on a TLD that is neither cheap nor a shortener's. Otherwise the brand is reported when its name
     * appears as a separate token of the host, is glued to a scam affix in the label, or, for longer
     * names, appears anywhere in the host; each check runs on both leetspeak readings.
     */
    fun matchLookalikeBrand(rules: ShieldRules, host: String): Brand? {
        val lbl = label(host)
        val cheap = isCheapTld(rules, host)
        val variants = deleet(host)
        val labelVariants = deleet(lbl)
        for (b in rules.brands) {
            val sanctioned = b.domains.any { host == it || host.endsWith(".$it") }
            if (sanctioned || (lbl == b.name && !cheap && registrable(host) !in rules.urlShortenerSet)) continue
            for (i in variants.indices) {
                val tokens = variants[i].split('.', '-', '/')
                // exact label on a cheap TLD, or split out as its own token, in either written form
                if (b.name in tokens) return b
                // a scam-affix glue is unambiguous at any length
                if (glued(rules, labelVariants[i], b.name)) return b
                // short brand names also appear inside innocent words, so a bare substring match is
                // allowed only for the longer, distinctive names
                if (b.name.length >= 7 && b.name in variants[i]) return b
            }
        }
        return null
    }

    /**
     * True when [host] should be regarded as belonging to who it appears to be.
     *
     * That holds when the registrable domain is a known neutral domain, when (from rules schema 2 on) the
     * host is one of a brand's own domains, or when the host is not on a cheap TLD and its label is a
     * brand name.
     */
    fun isTrustedHost(rules: ShieldRules, host: String): Boolean {
        if (registrable(host) in rules.neutralDomains) return true
        if (rules.schema >= 2 && rules.brands.any { b -> b.domains.any { host == it || host.endsWith(".$it") } })
            return true
        if (isCheapTld(rules, host)) return false
        return rules.brands.any { it.name == label(host) }
    }

    /**
     * A known brand named in a sender display name, or null.
     *
     * Short names must occur as a whole word, so they don't fire inside unrelated words; longer names
     * may occur anywhere.
     */
    fun displayNameClaimsBrand(rules: ShieldRules, displayName: String): Brand? {
        val u = displayName.lowerSimple()
        val tokens = WORD_SPLIT.split(u, -1).toList()
        for (b in rules.brands) {
            if (if (b.name.length <= 4) b.name in tokens else b.name in u) return b
        }
        return null
    }

    /** The organisation a message claims to be sent by, or null. */
    fun claimedSender(body: String): String? {
        val m = CLAIM.matcher(body)
        if (!m.find()) return null
        val who = m.group(1).trim()
        // A sender name is short; a longer phrase is a quoted sentence rather than a name.
        if (who.split(' ').size > 3) return null
        return who
    }

    /**
     * Normalises a name for comparison: lower-cased, characters in [FOLD_FROM] mapped to [FOLD_TO],
     * `a`–`z` and `0`–`9` kept and everything else dropped.
     */
    private fun fold(s: String): String {
        val sb = StringBuilder()
        s.lowerSimple().let { text ->
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                i += Character.charCount(cp)
                // Characters outside the Basic Multilingual Plane are dropped.
                if (cp > 0xFFFF) continue
                val ch = cp.toChar()
                val index = FOLD_FROM.indexOf(ch)
                if (index >= 0) sb.append(FOLD_TO[index])
                else if (ch in 'a'..'z' || ch in '0'..'9') sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Whether a claimed organisation plausibly corresponds to the host that carried it.
     *
     * Claims too short to compare always match. Otherwise the claim matches when it appears in the host
     * (dots and hyphens removed), or when the host's label of at least three characters appears in it.
     */
    fun hostMatchesClaim(host: String, claim: String): Boolean {
        val org = fold(claim)
        if (org.length < 3) return true
        val flat = fold(host.replace(".", "").replace("-", ""))
        val lbl = fold(label(host))
        if (org in flat) return true
        if (lbl.length >= 3 && lbl in org) return true
        return false
    }
}
