/*
 * Covers how the scam pack parses its rules and policy, and how its patterns match. The pack
 * helper wraps a rule array in a fixed pack of lists, words, patterns and weights, so that each
 * case changes only the rules or the schema. The tests check that patterns are hardened to ASCII
 * digits, word boundaries and case-insensitive matching, that malformed rule sets fail with
 * IllegalArgumentException, and that a policy must give every rule a band.
 */
package com.pritevo.app.shield.pack

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The pack's rule and policy parsing and its regex semantics. */
class ShieldPackRulesTest {

    /**
     * The rules JSON is pasted in as-is; schema defaults to 1, and at 1 the t: atoms are refused.
     */
    private fun pack(rules: String, schema: Int = 1) = """
        {"schema": $schema, "version": "t1", "threshold": 0.5,
         "lists": {"urlShorteners": ["bit.ly"], "suspiciousTlds": ["zip"], "scamAffixes": ["secure"],
                   "neutralDomains": [], "chatApps": ["whatsapp"],
                   "brands": [{"name": "bank", "realDomain": "bank.example"}]},
         "words": {"pay": ["betaal", "overmaken"]},
         "patterns": {"urlLike": "https?://\\S+", "amount": "\\d{4,} euro", "iban": "\\bnl\\d{2}"},
         "linkWeights": {"lookalike": 0.6, "cheapTld": 0.3, "shortener": 0.2},
         "linkReasons": {"lookalike": "{host} / {brandDomain}", "cheapTld": "{tld}", "shortener": "{host}"},
         "rules": $rules}
    """

    /**
     * money needs both a pay word and an amount of four or more digits; money.soft needs only the
     * pay word and names money in elseOf, so money must be listed first.
     */
    private val twoRules = """[
        {"id": "money", "weight": 0.6, "reason": "pay from {sourceLabel}", "when": {"all": ["w:pay", "p:amount"]}},
        {"id": "money.soft", "weight": 0.3, "reason": "pay", "elseOf": "money", "when": "w:pay"}
    ]"""

    @Test
    fun regexSemanticsHoldTheParityFixtures() {
        // An empty list means every parity fixture gave the expected result.
        assertEquals(emptyList<String>(), ShieldParity.failures())
    }

    @Test
    fun parsedPatternsKeepTheirVerdictAfterHardening() {
        val rules = ShieldRules.parse(pack(twoRules))
        // Runs a named pattern from the parsed pack against the text, with an empty third map.
        fun matches(name: String, text: String) =
            EvalContext(rules, text, emptyMap()).pattern(name)
        // The leading digit run may only start where a number starts; find() still matches.
        assertTrue(matches("amount", "graag 123456 euro overmaken"))
        // 123 has only three digits, so it falls short of the four that \d{4,} needs.
        assertFalse(matches("amount", "graag 123 euro"))
        // ASCII digits and word boundaries, case-insensitive.
        assertFalse(matches("amount", "\u0661\u0662\u0663\u0664 euro"))
        // The upper-case NL91 matches the lower-case pattern because matching ignores case.
        assertTrue(matches("iban", "IBAN: NL91 ABNA"))
        // The x directly before nl leaves no word boundary, so \bnl fails.
        assertFalse(matches("iban", "xnl91"))
        assertEquals(listOf("money", "money.soft"), rules.rules.map { it.id })
        assertEquals("money", rules.rules[1].elseOf)
    }

    @Test
    fun malformedPacksAreRefused() {
        val bad = listOf(
            // elseOf must name an earlier rule
            """[{"id": "a", "weight": 1, "reason": "r", "elseOf": "b", "when": "w:pay"},
                {"id": "b", "weight": 1, "reason": "r", "when": "w:pay"}]""",
            // unknown template slot
            """[{"id": "a", "weight": 1, "reason": "{secret}", "when": "w:pay"}]""",
            // unknown pattern and a t: atom on schema 1
            """[{"id": "a", "weight": 1, "reason": "r", "when": "p:nope"}]""",
            """[{"id": "a", "weight": 1, "reason": "r", "when": "t:pay"}]""",
            // duplicate id
            """[{"id": "a", "weight": 1, "reason": "r", "when": "w:pay"},
                {"id": "a", "weight": 1, "reason": "r", "when": "w:pay"}]""",
        )
        // fail() throws AssertionError, which the catch below does not take, so any rule set that
        // parses makes the test fail.
        for (rules in bad) {
            try {
                ShieldRules.parse(pack(rules))
                fail("accepted $rules")
            } catch (_: IllegalArgumentException) {
            }
        }
        // The t: atom is fine on schema 2.
        ShieldRules.parse(pack("""[{"id": "a", "weight": 1, "reason": "r", "when": "t:pay"}]""", schema = 2))
    }

    @Test
    fun policyBandsCoverEveryRuleAndBandOneWins() {
        val rules = ShieldRules.parse(pack(twoRules))
        fun policy(bands: String) = """
            {"schema": 1, "version": "2026-01-01.1", "bands": $bands,
             "cooldown": {"per_conversation_s": 60, "block_after_second_hit_s": 600},
             "sender_gate": {"new_for_days": 30, "bands_gated": [2, 3]},
             "allowlist": [{"id": "own", "lang": "nl", "country": "NL", "caps_to": "caution",
                            "when": {"all": ["p:iban"]}}]}
        """
        // Each rule gets a band here: money gets 1 and money.soft gets 3.
        val p = ScamPolicy.parse(policy("""{"money": 1, "money.soft": 3}"""), rules)
        // When both rules fire, band ONE is the result, even though money.soft comes first in the
        // list.
        assertEquals(Band.ONE, p.bandOf(listOf("money.soft", "money")))
        assertEquals(Band.THREE, p.bandOf(listOf("money.soft")))
        // With no rule fired, the result is SHADOW.
        assertEquals(Band.SHADOW, p.bandOf(emptyList()))
        assertEquals("own", p.allow.single().id)
        try {
            // Leaving money.soft out of the bands makes parsing fail.
            ScamPolicy.parse(policy("""{"money": 1}"""), rules)
            fail("a rule without a band was accepted")
        } catch (_: IllegalArgumentException) {
        }
    }
}
