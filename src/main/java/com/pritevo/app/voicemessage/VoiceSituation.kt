package com.pritevo.app.voicemessage

import com.pritevo.app.R
import java.text.Normalizer

/**
 * The "recognised situation" shown on an incoming voice message.
 *
 * [classify] maps whatever situation text arrives back to a canonical id (exact id first, then
 * keyword matching in NL/EN/DE/ES) so the UI can show a localized label.
 */
object VoiceSituation {
    // Order matters: more specific states before broader ones, so "lost and confused" → verdwaald.
    val ALL = listOf(
        Entry("verdwaald", listOf("verdwaald", "weg kwijt", "de weg niet", "weet niet waar", "verloren gelopen", "lost", "verlaufen", "perdido")),
        Entry("onrust", listOf("onrust", "druk", "spanning", "gespannen", "paniek", "nerveus", "zenuw", "rusteloos", "stress", "opgejaagd", "gejaagd", "agitat", "restless", "anxious", "panic", "unruhig", "angespannt", "inquiet", "nervios")),
        Entry("angst", listOf("bang", "angst", "eng", "schrik", "ongerust", "onveilig", "piekeren", "zorgen", "onweer", "scared", "afraid", "fear", "miedo", "asustad")),
        Entry("boos", listOf("boos", "kwaad", "geirriteerd", "irritatie", "woedend", "frustr", "chagrijn", "opgefokt", "angry", "wutend", "wuetend", "enfadad")),
        Entry("verdriet", listOf("verdriet", "huilen", "huilt", "somber", "treurig", "rouw", "heimwee", "down", "sad", "traurig", "triste")),
        Entry("eenzaam", listOf("eenzaam", "alleen thuis", "in zijn eentje", "in haar eentje", "mist", "gemis", "lonely", "alone", "einsam", "sola", "solo")),
        Entry("verward", listOf("verward", "in de war", "vergeet", "vergeten", "snapt het niet", "confused", "verwirrt", "confundid")),
        Entry("slapeloos", listOf("slapen", "slaap", "wakker", "nacht", "sleep", "schlaf", "dormir")),
        Entry("pijn", listOf("pijn", "pijnlijk", "ziek", "niet lekker", "beroerd", "misselijk", "pain", "sick", "schmerz", "krank", "dolor")),
        Entry("futloos", listOf("futloos", "moe", "lusteloos", "geen zin", "geen energie", "tired", "mude", "muede", "cansad")),
    )

    /**
     * Canonical ids for the exact-match shortcut in classify.
     */
    private val IDS: Set<String> = ALL.map { it.id }.toSet()

    /**
     * Maps a raw situation string (a canonical id, or any free-text phrase) to a
     * canonical id, or null if it can't be recognised at all.
     */
    fun classify(text: String?): String? {
        // Null, empty or blank input yields null.
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val lower = raw.lowercase()
        if (lower in IDS) return lower
        val hay = normalize(raw)
        // The first entry in ALL order with any matching keyword wins. Example: "Hij is
        // verdrietig!" normalizes to " hij is verdrietig ", which contains " verdriet"; the
        // four-letter "down" would need " down ".
        return ALL.firstOrNull { entry -> entry.keywords.any { keywordMatches(hay, it) } }?.id
    }

    // Substring keywords match inflections too. Very short tokens need a word boundary on both sides
    // so they don't match inside unrelated words; longer tokens only need a leading boundary.
    fun keywordMatches(normalized: String, keyword: String): Boolean =
        if (keyword.length <= 4) " $keyword " in normalized else " $keyword" in normalized

    /** Lowercase, strip accents, keep only a-z (collapsing everything else to spaces), pad with spaces —
     *  so ö→o, ñ→n, and punctuation/digits become word boundaries for substring matching. */
    fun normalize(text: String): String {
        val lower = text.lowercase()
        val decomposed = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // After NFD, accents are separate combining marks, so removing them turns "wütend" into
        // "wutend" and "geïrriteerd" into "geirriteerd".
        val stripped = Regex("\\p{Mn}+").replace(decomposed, "")
        // Anything outside a-z, including digits and letters that don't decompose, becomes a
        // single space.
        val letters = Regex("[^a-z]+").replace(stripped, " ").trim()
        // The padding gives the first and last words the boundary keywordMatches requires.
        return " $letters "
    }

    /**
     * Null for a null or unrecognised id; every id in ALL has a label here.
     */
    fun labelRes(id: String?): Int? =
        when (id) {
            "verdriet" -> R.string.voice_situation_verdriet
            "eenzaam" -> R.string.voice_situation_eenzaam
            "verdwaald" -> R.string.voice_situation_verdwaald
            "onrust" -> R.string.voice_situation_onrust
            "futloos" -> R.string.voice_situation_futloos
            "boos" -> R.string.voice_situation_boos
            "pijn" -> R.string.voice_situation_pijn
            "angst" -> R.string.voice_situation_angst
            "verward" -> R.string.voice_situation_verward
            "slapeloos" -> R.string.voice_situation_slapeloos
            else -> null
        }

    data class Entry(val id: String, val keywords: List<String>)
}
