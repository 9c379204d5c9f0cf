/*
 * Plain JUnit tests of HeuristicScamScorer using ShieldRules.builtIn(), and of UrlAnalysis with
 * the same rules. Each test builds an IncomingMessage with a fixed sender number, a known-contact
 * flag and a channel, runs assess, and checks the band, score, attack form or signals. Most cases
 * come in pairs that differ in one input: a sender known or unknown, a code delivered or asked
 * for, a feed post with or without a request to the reader. Each pair shows which input moves the
 * result.
 */
package com.pritevo.app.shield

import com.pritevo.app.shield.rules.ShieldRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The built-in rules through the heuristic scorer, and the URL analysis that runs with them. */
class HeuristicScamScorerTest {

    private val rules = ShieldRules.builtIn()
    private val scorer = HeuristicScamScorer(rules)

    /**
     * Defaults to an unknown sender on the WHATSAPP channel; tests override one of these at a
     * time.
     */
    private fun msg(text: String, known: Boolean = false, channel: Channel = Channel.WHATSAPP) =
        IncomingMessage(channel, "+31600000000", text, known)

    @Test
    fun attackFormFromAStrangerIsHighButNeedsAnUnknownSender() {
        val text = "Hoi mam, dit is mijn nieuwe nummer. Mijn telefoon is in het water gevallen."
        // The default sender is unknown, which is what lets the attack form match.
        val stranger = scorer.assess(msg(text))
        assertEquals(ScamBand.HIGH, stranger.band)
        assertEquals("vriend_in_nood", stranger.attackForm)

        // The same words from a saved contact: the form asks for an unknown sender.
        val contact = scorer.assess(msg(text, known = true))
        assertNull(contact.attackForm)
        assertEquals(ScamBand.LOW, contact.band)
    }

    @Test
    fun aDeliveredCodeIsNotAnAttackButAskingForItIs() {
        // A code delivered over SMS with a warning not to share it scores exactly 0, not just a
        // low band.
        val delivered = scorer.assess(msg("Je verificatiecode is 482913. Deel deze code met niemand.", channel = Channel.SMS))
        assertEquals(ScamBand.LOW, delivered.band)
        assertEquals(0f, delivered.score)

        // The same code, this time asked for, is enough for HIGH with its own attack form.
        val asked = scorer.assess(msg("Kun je me de verificatiecode sturen die je net kreeg? 482913"))
        assertEquals(ScamBand.HIGH, asked.band)
        assertEquals("verificatiecode", asked.attackForm)
    }

    @Test
    fun identityWithMoneyFromAStrangerIsFlooredHigh() {
        // A claimed identity plus a payment demand from an unknown sender raises both signals, and
        // the score ends up at 0.95 or above.
        val a = scorer.assess(msg("Politie hier. U moet de boete vandaag betalen."))
        assertTrue(ScamSignal.UNVERIFIED_IDENTITY in a.signals)
        assertTrue(ScamSignal.FINANCIAL_REDIRECTION in a.signals)
        assertEquals(ScamBand.HIGH, a.band)
        assertTrue(a.score >= 0.95f)
    }

    @Test
    fun feedPostsPassUnlessTheyAskTheReader() {
        // A TELEGRAM feed post with money words but no request to the reader scores exactly 0.
        val news = scorer.assess(msg("Bitcoin koers stijgt vandaag met 5 procent, winst voor beleggers", channel = Channel.TELEGRAM))
        assertEquals(ScamBand.LOW, news.band)
        assertEquals(0f, news.score)

        // Asking the reader to contact someone turns a similar feed post into HIGH.
        val ask = scorer.assess(msg(
            "Onze handelsbot verdubbelt uw inleg. Neem contact op met de beheerder van dit kanaal.",
            channel = Channel.TELEGRAM,
        ))
        assertEquals(ScamBand.HIGH, ask.band)
        assertEquals("beleggen", ask.attackForm)
    }

    @Test
    fun aKnownContactScoresBelowAStranger() {
        val text = "Urgent: betaal direct"
        val stranger = scorer.assess(msg(text))
        val contact = scorer.assess(msg(text, known = true))
        // With identical text, only the known-contact flag differs, and it lowers the score enough
        // to drop the band from MEDIUM to LOW.
        assertTrue(contact.score < stranger.score)
        assertEquals(ScamBand.MEDIUM, stranger.band)
        assertEquals(ScamBand.LOW, contact.band)
    }

    @Test
    fun urlAnalysisWithTheBlankHostPatterns() {
        // The host patterns are left blank, so no host is taken from a message: the verdict is
        // empty and the link-dependent form (phishing_link) cannot fire; content still scores.
        val text = "ING: bevestig uw gegevens via https://ing-veilig.example.com/login"
        val v = UrlAnalysis.verdict(text, rules)
        assertTrue(v.hosts.isEmpty())
        assertNull(v.lookalike(corroborated = true))
        assertFalse(UrlAnalysis.allHostsBelongTo(text, rules.brands))
        assertTrue(scorer.assess(msg(text)).attackForm != "phishing_link")

        // The brand-domain checks on a given host run as written.
        assertTrue(UrlAnalysis.isOwnDomainOfAnyBrand("mijn.ing.nl", rules))
        // A brand domain used as the leading labels of another host does not count.
        assertFalse(UrlAnalysis.isOwnDomainOfAnyBrand("ing.nl.example.com", rules))
        // A verdict built directly, with no hosts and only its third argument set.
        val hyphenOnly = UrlAnalysis.UrlVerdict(emptyList(), null, "ing", null, null)
        // lookalike returns that value only when called with corroborated true.
        assertNull(hyphenOnly.lookalike(corroborated = false))
        assertEquals("ing", hyphenOnly.lookalike(corroborated = true))
    }
}
