package com.pritevo.app.memory

/**
 * Token-level duplicate rules for canonical memories.
 *
 * Two texts are duplicates when they carry the same negations and numbers and
 * every meaningful word of the shorter one also appears in the longer one.
 */
object MemoryDuplicates {

    /**
     * Returns true when [a] and [b] say the same thing: equal negations and
     * numbers, at least two meaningful words in the shorter text, all of them
     * found in the longer text.
     *
     * Read the token sets as names: `big` is the one carrying more words,
     * `small` the one carrying fewer.
     */
    fun isDuplicate(a: String, b: String): Boolean {
        val asNote = parse(a)
        val canonical = parse(b)
        if (asNote.negations != canonical.negations || asNote.numbers != canonical.numbers) return false

        // On equal sizes, a is taken as small.
        val (small, big) = if (asNote.meaningful.size <= canonical.meaningful.size) {
            asNote to canonical
        } else {
            canonical to asNote
        }
        // A single meaningful word would be contained in almost any longer text, so such pairs are
        // never duplicates.
        if (small.meaningful.size < 2) return false
        // With 3 small words all contained, a 5-word big text adds 2 (< 3) and matches; a 6-word
        // one adds 3 and does not.
        if (!big.meaningful.containsAll(small.meaningful)) return false
        // The longer text may add fewer words than the shorter one has.
        return (big.meaningful.size - small.meaningful.size) < small.meaningful.size
    }

    /** The fuller of two duplicate memories — a longer one survives, ties go to the newer. */
    fun fuller(a: CanonicalMemory, b: CanonicalMemory): CanonicalMemory {
        val ca = meaningfulCount(a.summary)
        val cb = meaningfulCount(b.summary)
        // Equal counts and equal createdAt keep a.
        return when {
            ca > cb -> a
            cb > ca -> b
            else -> if (b.createdAt > a.createdAt) b else a
        }
    }

    fun meaningfulCount(text: String): Int = parse(text).meaningful.size

    /** True when both texts carry the same negation words. */
    fun sameNegations(a: String, b: String): Boolean =
        parse(a).negations == parse(b).negations

    /** True when both texts carry the same negation words and numbers. */
    fun sameNegationsAndNumbers(a: String, b: String): Boolean {
        val pa = parse(a)
        val pb = parse(b)
        return pa.negations == pb.negations && pa.numbers == pb.numbers
    }

    private class Parsed(
        val meaningful: Set<String>,
        val negations: Set<String>,
        val numbers: Set<String>,
    )

    private val SPLIT = Regex("[^\\p{L}\\p{N}]+")
    /** Turns "n't" into " not" so contracted negations ("don't") still count as negations. */
    private val CONTRACTED_NOT = Regex("n['’]t\\b")

    /**
     * Compared as sets, so a repeated "not" makes no difference, but "not" versus "never" counts
     * as a mismatch.
     */
    private val NEGATIONS = setOf(
        "niet", "geen", "nooit", "nergens", "niets", "niks",
        "not", "never", "no",
        "nicht", "kein", "nie", "niemals",
        "nunca", "nada", "jamas", "ni",
    )

    /** Dutch number words, normalised to digits so "drie" and "3" compare equal. */
    private val NUMBER_WORDS = mapOf(
        "twee" to "2", "drie" to "3", "vier" to "4", "vijf" to "5", "zes" to "6",
        "zeven" to "7", "acht" to "8", "negen" to "9", "tien" to "10",
        "elf" to "11", "twaalf" to "12",
    )

    private val STOPWORDS = MemoryKey.GLUE + setOf(
        "ik", "ben", "bent", "dat", "dit", "die", "ligt", "liggen",
        "mijn", "me", "mij", "u", "uw",
        "jij", "wij", "we", "ons", "onze", "hij", "zij", "ze",
        "er", "ook", "nog", "wel", "maar", "dan", "als",
        "i", "am", "my", "are", "it", "that", "this",
        "ich", "bin", "mein", "meine", "yo", "soy", "mi",
    )

    private fun parse(text: String): Parsed {
        /**
         * Lowercasing comes first so "Don't" also becomes "do not". The apostrophe would otherwise
         * split "don" from "t".
         */
        val words = SPLIT.split(text.lowercase().replace(CONTRACTED_NOT, " not"))
            .filter { it.isNotBlank() }
            .map { w ->
                when {
                    // short forms starting with "kein" (keine, keinen, ...) count as "kein"
                    w.startsWith("kein") && w.length <= 7 -> "kein"
                    // The accented spelling is folded so that both spellings compare equal.
                    w == "jamás" -> "jamas"
                    else -> w
                }
            }
        /**
         * Negation and number words are not stopwords, so they also count as meaningful.
         */
        return Parsed(
            meaningful = words.filter { it !in STOPWORDS }.toSet(),
            negations = words.filter { it in NEGATIONS }.toSet(),
            numbers = words.mapNotNull { w ->
                when {
                    // Digit strings are kept as written, so "03" and "3" are different numbers.
                    w.all { it.isDigit() } -> w
                    else -> NUMBER_WORDS[w]
                }
            }.toSet(),
        )
    }
}
