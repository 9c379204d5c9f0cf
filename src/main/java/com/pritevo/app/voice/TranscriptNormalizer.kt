/*
 * Rewrites a fixed list of misheard spellings to "Narea" as whole words, ignoring case, applying
 * each variant in turn to the running result.
 */
package com.pritevo.app.voice

object TranscriptNormalizer {
    private val MISHEARINGS = listOf(
        "narea", "naria", "nareja", "nareya", "narrea", "na rea",
    )

    fun normalize(text: String): String {
        var result = text
        for (variant in MISHEARINGS) {
            result = result.replace(Regex("\\b${Regex.escape(variant)}\\b", RegexOption.IGNORE_CASE), "Narea")
        }
        return result
    }
}
