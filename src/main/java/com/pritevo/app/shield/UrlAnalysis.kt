package com.pritevo.app.shield

import com.pritevo.app.shield.rules.Brand
import com.pritevo.app.shield.rules.ShieldRules
import java.security.MessageDigest

/**
 * Pure, logic-only URL structure analysis for Shield's on-device review paths.
 *
 * Nothing here performs network calls: hosts are pulled out of the message
 * text and compared against the brand, block-list and shortener entries of
 * the supplied [ShieldRules].
 */
object UrlAnalysis {

    /** Length of the hash prefix extracted per host. */
    const val HASH_PREFIX_CHARS = 4

    /**
     * A lookalike label has to extend the brand token by at least this many
     * extra characters.
     */
    private const val MIN_EXTRA_CHARS = 2

    // Host extraction patterns: full scheme URLs, "www" hosts and bare domains.
    private val SCHEME_URL = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    private val WWW_URL = Regex("", RegexOption.IGNORE_CASE)
    private val BARE_DOMAIN = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )

    // TLDs for which a bare domain match is taken as a deliberate link.
    private val BARE_DOMAIN_TLDS: Set<String> = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", ""
    )

    /**
     * Second-level public suffixes; when one precedes a two-letter TLD, the
     * label before it is taken as the domain label.
     */
    private val SECOND_LEVEL: Set<String> = setOf(
        "", "", "", "", "", ""
    )

    /** Generic TLDs under which the brand's own name is accepted as its own domain. */
    private val GENERIC_TLDS: Set<String> = setOf(
        "", "", "", ""
    )

    /** Two-letter TLDs under which the brand's own name is not accepted as its own domain. */
    private val CHEAP_COUNTRY_TLDS: Set<String> = setOf(
        "", "", "", "", "", "cc",
        "", "", "", "", "", "", "", ""
    )

    data class UrlVerdict(
        /** Every distinct host/domain found in the body, in order of appearance. */
        val hosts: List<String>,
        /** The token of the first brand a host was found to be a lookalike of by the first label rule. */
        val lookalikeOf: String?,
        /**
         * The token of the first brand a host was found to be a lookalike of
         * by the second label rule only. Only reported when corroborated —
         * see [lookalike].
         */
        val hyphenLookalikeOf: String?,
        /** The first host that is (or is a subdomain of) a block-list entry. */
        val blockedHost: String?,
        /** The first host that is (or is a subdomain of) a known url shortener. */
        val shortener: String?
    ) {
        /**
         * The lookalike to warn about: [lookalikeOf] always, otherwise
         * [hyphenLookalikeOf] only when [corroborated].
         */
        fun lookalike(corroborated: Boolean): String? =
            lookalikeOf ?: if (corroborated) hyphenLookalikeOf else null
    }

    /**
     * Extract the distinct hosts found in [text], in order of appearance.
     * Performs no I/O.
     */
    fun extractHosts(text: String): List<String> {
        val hosts = mutableSetOf<String>()
        // An explicit http(s) scheme is an unambiguous URL intent — always take it.
        for (match in SCHEME_URL.findAll(text)) hostOf(match.value)?.let(hosts::add)
        for (match in WWW_URL.findAll(text)) hostOf(match.value)?.let(hosts::add)
        // A bare domain is taken only when its TLD is in BARE_DOMAIN_TLDS,
        // or when the match is immediately followed by '/'.
        for (m in BARE_DOMAIN.findAll(text)) {
            val host = hostOf(m.value) ?: continue
            val tldOk = host.substringAfterLast('.') in BARE_DOMAIN_TLDS
            val followedBySlash = text.getOrNull(m.range.last + 1) == '/'
            if (tldOk || followedBySlash) hosts.add(host)
        }
        return hosts.toList()
    }

    /** Reduce one regex match to a normalized bare hostname, or null if it isn't one. */
    private fun hostOf(raw: String): String? {
        // Strip a prefix, cut at the first path/query/fragment start, drop userinfo and port, trim the end.
        val noScheme = raw.trim().replaceFirst(Regex(""), "")
        val authority = noScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) noScheme else noScheme.substring(0, it) }
        val host = authority.substringAfterLast('@').substringBefore(':').trimEnd(*charArrayOf()).lowercase()
        if (host.isEmpty()) return null
        // require at least two labels, every label nonempty, and a final label of at least 2 ASCII letters.
        val labels = host.split(*charArrayOf())
        if (labels.size < 2 || labels.any { it.isEmpty() }) return null
        val tld = labels.last()
        if (tld.length < 2 || !tld.all { it in 'a'..'z' }) return null
        return host
    }

    /** The first [HASH_PREFIX_CHARS] characters of each host's [fullHash]. */
    fun hashPrefixes(hosts: List<String>): List<String> = hosts.map { fullHash(it).take(HASH_PREFIX_CHARS) }

    /** SHA-256 of the host's UTF-8 bytes, each byte formatted and joined. */
    fun fullHash(host: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(host.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * Run [text]'s extracted hosts through [rules]: brand lookalikes,
     * block-listed hosts and url shorteners.
     */
    fun verdict(text: String, rules: ShieldRules): UrlVerdict {
        val hosts = extractHosts(text)
        var lookalike: String? = null
        var hyphenLookalike: String? = null
        for (host in hosts) {
            for (brand in rules.brands) {
                when (lookalikeKind(host, brand)) {
                    Kind.DOT_LABEL -> { if (lookalike == null) lookalike = brand.token }
                    Kind.HYPHEN_SUB_LABEL -> { if (hyphenLookalike == null) hyphenLookalike = brand.token }
                    Kind.NONE -> {}
                }
            }
            if (lookalike != null) break
        }
        return UrlVerdict(
            hosts = hosts,
            lookalikeOf = lookalike,
            hyphenLookalikeOf = hyphenLookalike,
            blockedHost = hosts.firstOrNull { matchesHostOrSubdomain(it, rules.blockedHosts) },
            shortener = hosts.firstOrNull { matchesHostOrSubdomain(it, rules.urlShorteners) }
        )
    }

    /** True if {@code host} is (or is a subdomain of) one of any brand's known domains. */
    fun isOwnDomainOfAnyBrand(host: String, rules: ShieldRules): Boolean =
        rules.brands.any { matchesHostOrSubdomain(host, it.domains) }

    /**
     * True when there is at least one host in [text] and EVERY one of them
     * is (or is a subdomain of) one of [brands]' own domains. Bodies without
     * any host, or brands without any domain, fail this.
     */
    fun allHostsBelongTo(text: String, brands: List<Brand>): Boolean {
        val hosts = extractHosts(text)
        if (hosts.isEmpty()) return false
        val domains = brands.flatMap { it.domains }
        if (domains.isEmpty()) return false
        return hosts.all { matchesHostOrSubdomain(it, domains) }
    }

    private fun matchesHostOrSubdomain(host: String, candidates: List<String>): Boolean =
        candidates.any { host == it || host.endsWith("." + it) }

    private enum class Kind { NONE, DOT_LABEL, HYPHEN_SUB_LABEL }

    private fun lookalikeKind(host: String, brand: Brand): Kind {
        // A multi-word token is compared in its space-free, lowercase form.
        val t = brand.token.replace(" ", "").lowercase()
        if (t.isEmpty()) return Kind.NONE
        if (matchesHostOrSubdomain(host, brand.domains)) return Kind.NONE   // exact/own domain is never spoofing

        // The brand's own name as the registrable domain is not a lookalike.
        if (isBrandsOwnName(host, t)) return Kind.NONE

        // Rule 1: a label of the first split looks like the brand.
        val labels = host.split(*charArrayOf())
        if (labels.any { isLookalikeLabel(it, t) }) return Kind.DOT_LABEL

        // Rule 2: a label of the second split looks like the brand.
        if (host.split(*charArrayOf()).any { isLookalikeLabel(it, t) }) return Kind.HYPHEN_SUB_LABEL

        return Kind.NONE
    }

    /**
     * A single host label that is the brand token itself, or the token plus
     * at least [MIN_EXTRA_CHARS] extra characters: as a prefix or suffix
     * within 7 extra characters, or contained in the middle within 12.
     * Tokens shorter than 4 characters only ever match exactly.
     */
    private fun isLookalikeLabel(label: String, t: String): Boolean {
        if (label == t) return true
        val extra = label.length - t.length
        if (extra < MIN_EXTRA_CHARS) return false
        if (label.startsWith(t) && label.length <= t.length + 7) {
            return t.length >= 4  // tokens shorter than 4 characters never qualify as a prefix
        }
        if (t.length < 4) return false  // the suffix/containment rules below require a token of at least 4 characters
        if (label.endsWith(t) && label.length <= t.length + 7) return true
        return label.contains(t) && !label.startsWith(t) && !label.endsWith(t) && label.length <= t.length + 12
    }

    /**
     * Whether {@code host}'s domain label is the brand {@code token} itself
     * under a TLD that counts as the brand's own name, or whether the TLD
     * itself is the token.
     */
    internal fun isBrandsOwnName(host: String, token: String): Boolean {
        val labels = host.split(*charArrayOf())
        if (labels.size < 2) return false
        val tld = labels.last()
        if (tld == token) return true
        // the label before a second-level suffix under a two-letter TLD, otherwise the label before the TLD.
        val label = if (labels.size >= 3 && tld.length == 2 && labels[labels.size - 2] in SECOND_LEVEL)
            labels[labels.size - 3]
        else
            labels[labels.size - 2]
        if (label != token) return false
        return tld in GENERIC_TLDS || (tld.length == 2 && tld !in CHEAP_COUNTRY_TLDS)
    }
}
