/*
 * Turns raw text into fixed-length id and mask arrays for a BERT-style model, using a vocabulary
 * that maps token strings to ids. encode first cleans and splits the text with basicTokenize, then
 * breaks each word into vocabulary pieces with wordPiece, and finally wraps, truncates and pads
 * the result. The instance holds no mutable state after construction, so encode can be called
 * repeatedly. fromAssets builds the vocabulary from a text asset, where the line position of each
 * entry becomes its id.
 */
package com.pritevo.app.shield

import android.content.Context
import java.text.Normalizer

/**
 * Tokenizer WordPiece ala BERT.
 *
 * Pipeline encode(raw):
 *   1. basicTokenize: buang NUL/control, whitespace→spasi, pisahkan semua
 *      punctuation jadi token sendiri, (jika lowercase) lowercase + strip combining marks.
 *   2. Per kata: wordPiece greedy longest-match; suffix bersambung pakai
 *      prefix "##"; kata > MAX_CHARS_PER_WORD char / gagal segmentasi → [UNK].
 *   3. Bungkus [CLS] ... [SEP], potong ke maxLen, pad dengan padId + attentionMask.
 */
class WordPieceTokenizer(
    private val vocab: Map<String, Int>,
    private val lowercase: Boolean = true,
    private val maxLen: Int = 64,
    private val clsId: Int = 101,
    private val sepId: Int = 102,
    private val padId: Int = 0,
    unkToken: String = "[UNK]",
) {
    /**
     * If the vocabulary has no entry for unkToken, unknown words fall back to id 100.
     */
    private val unkId: Int = vocab[unkToken] ?: 100

    /** Output encode. inputIds & attentionMask panjangnya maxLen. */
    data class Encoded(
        val inputIds: LongArray,
        val attentionMask: LongArray,
    ) {
        /**
         * Arrays compare by identity by default, so equality and hashing are done on their
         * contents.
         */
        override fun equals(other: Any?): Boolean =
            other is Encoded &&
                inputIds.contentEquals(other.inputIds) &&
                attentionMask.contentEquals(other.attentionMask)

        override fun hashCode(): Int = inputIds.contentHashCode() * 31 + attentionMask.contentHashCode()

        override fun toString(): String =
            "Encoded(inputIds=${inputIds.contentToString()}, attentionMask=${attentionMask.contentToString()})"
    }

    /**
     * maxLen must be at least 2 so that CLS and SEP both fit. For example, with maxLen 4 and input
     * "a b c" (all in the vocabulary), the ids are [CLS, a, b, SEP] and the mask is [1, 1, 1, 1];
     * empty input gives [CLS, SEP] followed by padding.
     */
    fun encode(text: String): Encoded {
        val ids = ArrayList<Int>(maxLen)
        ids.add(clsId)
        outer@ for (word in basicTokenize(text)) {
            for (wid in wordPiece(word)) {
                // This keeps one slot free for SEP. When the limit is reached it leaves both
                // loops, so a word can be cut off between its pieces.
                if (ids.size < maxLen - 1) ids.add(wid) else break@outer
            }
        }
        ids.add(sepId)
        // Positions after SEP keep padId, and their mask value stays 0.
        val input = LongArray(maxLen) { padId.toLong() }
        val mask = LongArray(maxLen)
        for (i in ids.indices) {
            input[i] = ids[i].toLong()
            mask[i] = 1L
        }
        return Encoded(input, mask)
    }

    private fun basicTokenize(text: String): List<String> {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            val cp = ch.code
            // Ordinary whitespace passes this check, because isControl does not treat tab, newline
            // or carriage return as control characters; those are turned into spaces just below.
            if (cp == 0 || cp == 0xFFFD || isControl(ch)) continue
            if (ch.isWhitespace()) sb.append(' ') else sb.append(ch)
        }
        val cleaned = sb.toString()
        val out = ArrayList<String>()
        // Runs of spaces produce empty strings here, which are skipped.
        for (tok in cleaned.split(' ')) {
            if (tok.isEmpty()) continue
            val t = if (lowercase) {
                // NFD splits accented letters into a base letter and combining marks, and the
                // marks are then removed, so "É" becomes "e".
                Normalizer.normalize(tok.lowercase(), Normalizer.Form.NFD)
                    .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            } else {
                tok
            }
            var buf = StringBuilder()
            for (ch in t) {
                // Each punctuation character becomes its own token, so "hi!" becomes "hi" and "!".
                if (isPunctuation(ch)) {
                    if (buf.isNotEmpty()) {
                        out.add(buf.toString()); buf = StringBuilder()
                    }
                    out.add(ch.toString())
                } else {
                    buf.append(ch)
                }
            }
            if (buf.isNotEmpty()) out.add(buf.toString())
        }
        return out
    }

    private fun wordPiece(word: String): List<Int> {
        if (word.length > MAX_CHARS_PER_WORD) return listOf(unkId)
        val sub = ArrayList<Int>(4)
        var start = 0
        while (start < word.length) {
            var end = word.length
            var piece = -1
            // Greedy longest match: the end keeps shrinking until a piece is found in the
            // vocabulary. For "playing", it tries "playing" first and down to "play", then
            // continues with "##ing".
            while (start < end) {
                var p = word.substring(start, end)
                if (start > 0) p = "##$p"
                val id = vocab[p]
                if (id != null) { piece = id; break }
                end--
            }
            // A single unmatched position turns the whole word into one UNK, and any pieces
            // already found are discarded.
            if (piece < 0) return listOf(unkId)
            sub.add(piece)
            start = end
        }
        return sub
    }

    private fun isControl(ch: Char): Boolean {
        if (ch == '\t' || ch == '\n' || ch == '\r') return false
        val t = Character.getType(ch)
        return t == Character.CONTROL.toInt() || t == Character.FORMAT.toInt() ||
            t == Character.PRIVATE_USE.toInt() || t == Character.SURROGATE.toInt() ||
            t == Character.UNASSIGNED.toInt()
    }

    private fun isPunctuation(ch: Char): Boolean {
        val cp = ch.code
        // These ASCII ranges cover every printable non-alphanumeric character, such as "$" and
        // "+", even though Unicode classes some of them as symbols.
        if (cp in 33..47 || cp in 58..64 || cp in 91..96 || cp in 123..126) return true
        val t = Character.getType(ch)
        return t == Character.DASH_PUNCTUATION.toInt() ||
            t == Character.START_PUNCTUATION.toInt() ||
            t == Character.END_PUNCTUATION.toInt() ||
            t == Character.CONNECTOR_PUNCTUATION.toInt() ||
            t == Character.OTHER_PUNCTUATION.toInt() ||
            t == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
            t == Character.FINAL_QUOTE_PUNCTUATION.toInt()
    }

    companion object {
        private const val MAX_CHARS_PER_WORD = 100

        /** Baca vocab newline-separated (baris ke-i → id i) dari asset. */
        fun fromAssets(
            context: Context,
            vocabAsset: String = "scam/vocab.txt",
            maxLen: Int = 64,
        ): WordPieceTokenizer {
            // Each word gets the index of its line. If a line appears more than once, the later
            // index wins.
            val vocab = HashMap<String, Int>(31000)
            context.assets.open(vocabAsset).bufferedReader().useLines { lines ->
                lines.forEachIndexed { i, w -> vocab[w] = i }
            }
            return WordPieceTokenizer(vocab, maxLen = maxLen)
        }
    }
}
