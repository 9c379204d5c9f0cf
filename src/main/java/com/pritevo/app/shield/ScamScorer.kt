package com.pritevo.app.shield

import com.pritevo.app.shield.rules.AttackForm
import com.pritevo.app.shield.rules.Brand
import com.pritevo.app.shield.rules.ShieldRules
import java.util.concurrent.ConcurrentHashMap

/**
 * PackLiveScorer wraps another implementation of this interface.
 */
interface ScamScorer {
  fun assess(message: IncomingMessage): ScamAssessment
}

// Gecompileerde woordpatronen, per woord bewaard.
private val wordPatterns = ConcurrentHashMap<String, Regex>()

val MONEY_ATTACK_FORM_IDS: Set<String> = setOf(
    "vriend_in_nood_geld",
    "vriend_in_nood_geld_verzoek",
    "dating",
    "beleggen",
    "qr_betaalverzoek",
    "pakketje",
    "loterij_prijs",
    "abonnement_betaalprobleem",
)

fun String.matchesAny(words: List<String>): Boolean =
    words.any { wordPattern(it).containsMatchIn(this) }

/**
 * Cache per word; a race may build the same regex twice, which is harmless.
 */
fun wordPattern(w: String): Regex = wordPatterns.getOrPut(w) {
    // Ankers alleen waar het woord met een letter/cijfer begint/eindigt.
    val leadAnchor = if (w.firstOrNull()?.isLetterOrDigit() == true) "(?<![\\p{L}\\p{N}])" else ""
    val tailAnchor = if (w.lastOrNull()?.isLetterOrDigit() == true) "(?![\\p{L}\\p{N}])" else ""
    Regex(leadAnchor + Regex.escape(w) + tailAnchor, RegexOption.IGNORE_CASE)
}

fun AttackForm.matches(text: String, fromKnownContact: Boolean, rules: ShieldRules): Boolean {
    if (requireUnknownSender && fromKnownContact) return false
    // Every group in all needs a hit; an empty any list imposes nothing.
    return all.all { text.matchesAny(it) } &&
        (any.isEmpty() || text.matchesAny(any)) &&
        !text.matchesAny(none) &&
        // Zo nodig moet er een link buiten de genoemde merken zijn.
        (!requiresForeignLink || hasForeignLink(text, rules))
}

/**
 * Bevat de tekst een link waarvan niet alle hosts bij de in de tekst genoemde
 * merken horen? Zonder genoemd merk telt elke link als vreemd.
 */
private fun hasForeignLink(text: String, rules: ShieldRules): Boolean {
    val hosts = UrlAnalysis.extractHosts(text)
    if (hosts.isEmpty()) return false
    val named = rules.brands.filter { text.matchesAny(listOf(it.token)) }
    if (named.isEmpty()) return true
    return !UrlAnalysis.allHostsBelongTo(text, named)
}
