package com.pritevo.app.proactive

import com.pritevo.app.companion.CompanionMessage

/**
 * Guard tegen het herhalen van een **algemene** vraag over het welbevinden
 * ("hoe is het nu met je", "hoe voel je je vandaag", …) die de gebruiker al
 * eerder in hetzelfde gesprek heeft gehoord én beantwoord.
 */
object HowAreYouRepeat {
    // Algemene vraag over het welbevinden — niet situatie-specifiek, alleen
    // "hoe gaat het/is het (nu) / hoe voel je je (vandaag/nu/…)" met optionele leestekens.
    @Suppress("MaxLineLength")
    private val GENERIC = Regex(
        "^(en\\s+)?(hoe\\s+(gaat|is)\\s+het|hoe\\s+voel\\s+je\\s+je)" +
            // met tijdsaanduiding ("hoe gaat het nu met je?") of kaal ("hoe is het?") —
            // beide zijn de generieke vraag, geen situatie-specifieke check
            "(\\s+(nu|vandaag|vanochtend|vanmiddag|vanavond))?" +
            "(\\s+met\\s+(je|jou))?(\\s*,?\\s*(nu|vandaag|vanochtend|vanmiddag|vanavond|deze\\s+ochtend|deze\\s+middag))?" +
            "\\s*[?.!]*$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Splits after ?, . or ! followed by whitespace, keeping the mark on each piece: "Hoe is het?
     * Goed." gives "Hoe is het?" and "Goed.". Blank pieces are dropped.
     */
    private fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[?.!])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    fun isGeneric(sentence: String): Boolean = GENERIC.matches(sentence.trim())

    /**
     * True als [question] minstens één vraag bevat en al zijn vragen algemene
     * welbevindingsvragen zijn. Een situatie-specifieke vraag ("Slaap je wel genoeg?") → false.
     */
    fun isGenericQuestion(question: String): Boolean {
        // Only pieces ending in "?" count, so statements mixed into the question are ignored.
        val qs = sentences(question).filter { it.endsWith("?") }
        // Text without any question is never generic, so it is never treated as a repeat.
        if (qs.isEmpty()) return false
        return qs.all(::isGeneric)
    }

    /**
     * True als [question] een algemene welbevindingsvraag is die de gebruiker al eerder in
     * [earlier] heeft beantwoord: de host heeft eerder zo'n vraag gesteld en de gebruiker
     * heeft daarna minstens één niet-lege beurt gehad.
     */
    fun alreadyAnswered(question: String, earlier: List<CompanionMessage>): Boolean {
        if (!isGenericQuestion(question)) return false
        // Index waarop de host voor het eerst een algemene vraag stelde.
        var firstAskedIndex = -1
        for (i in earlier.indices) {
            if (earlier[i].fromUser) continue
            // A single generic sentence in a host message is enough, even next to other sentences.
            if (sentences(earlier[i].text).any(::isGeneric)) {
                firstAskedIndex = i
                break
            }
        }
        // Without an earlier generic host question there is nothing to repeat. Otherwise only user
        // turns after that first question count, and blank ones do not.
        if (firstAskedIndex < 0) return false
        // Een niet-lege gebruikersbeurt ná die eerste vraag telt als antwoord.
        return earlier.drop(firstAskedIndex + 1).any { it.fromUser && it.text.isNotBlank() }
    }
}
