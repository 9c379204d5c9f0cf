package com.pritevo.app.memory

import java.text.Normalizer

/**
 * Sleutel voor naamgelijkheid. De naam wordt teruggebracht tot kleine letters
 * a-z zonder diakrieten, en een klank-equivalente uitgang wordt op de stam
 * gevouwen ("Marij"/"Marie"/"Mary" ≙ "mar~"), zodat spellingsvarianten op één
 * sleutel uitkomen.
 */
object PersonNameKey {
    /**
     * Klank-equivalente voornaam-uitgangen. De eerste uitgang in deze volgorde
     * die past én een stam van minstens [MIN_STEM_LENGTH] letters overlaat,
     * wordt gevouwen; een te korte stam wordt niet gevouwen.
     */
    private val FOLDABLE_ENDINGS = listOf("ij", "ie", "y", "i")
    /**
     * Example: "Ai" ends in "i", but the stem "a" is one letter, so the key stays "ai".
     */
    private const val MIN_STEM_LENGTH = 2

    fun of(name: String): String {
        val letters = name.trim().lowercase()
            // NFD splitst samengestelde tekens ("ë") in letter + combining mark.
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{Mn}+"), "") // combining marks weg ("ë" → "e")
            .replace(Regex("[^a-z]+"), "")  // alles behalve a-z weg
        // A name without any a-z letter, such as "123", yields an empty key.
        if (letters.isEmpty()) return ""
        // Vouw een klank-equivalente uitgang op de stam, mits die stam lang
        // genoeg blijft; gevouwen sleutels eindigen op "~".
        val folded = FOLDABLE_ENDINGS.firstOrNull { end ->
            letters.endsWith(end) && letters.length - end.length >= MIN_STEM_LENGTH
        }
        // Example: "Anne-Marie" becomes "annemarie", then "annemar~".
        return if (folded != null) letters.dropLast(folded.length) + "~" else letters
    }

    /**
     * Empty keys never match, so two names without a-z letters are never the same.
     */
    fun sameName(a: String, b: String): Boolean = of(a).let { it.isNotEmpty() && it == of(b) }
}
