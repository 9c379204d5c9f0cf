/*
 * Tracks what text-to-speech is saying so that microphone transcripts which merely repeat it can
 * be dropped or trimmed. markSpeaking silences the microphone arbiter, stores the text and holds a
 * time guard open with no end; markSpoken closes it 1.5 s later, and any transcript heard before
 * then counts as echo. After that window, withoutSelfEcho drops transcripts that contain the last
 * spoken text, sit inside it, or mostly overlap it. Otherwise it cuts off a trailing run of at
 * least six words copied from it. claim hands speech ownership to a SingleOwnerArbiter.
 */
package com.pritevo.app.voice

import android.util.Log

object TtsArbiter {

    private const val ECHO_DECAY_MS = 1_500L

    private val arbiter = SingleOwnerArbiter()

    @Volatile private var currentText: String = ""
    @Volatile private var guardUntilMs: Long = 0L

    fun claim(label: String, stop: () -> Unit): SingleOwnerArbiter.Releasable =
        arbiter.claim(label, stop)

    internal fun reset() {
        arbiter.reset()
        currentText = ""
        guardUntilMs = 0L
    }

    fun markSpeaking(text: String) {
        MicrophoneArbiter.silence()
        currentText = text
        // Long.MAX_VALUE is the speaking marker: isSpeaking tests for it, and isLikelySelfEcho
        // treats every transcript as echo until markSpoken replaces it.
        guardUntilMs = Long.MAX_VALUE
    }

    fun isSpeaking(): Boolean = guardUntilMs == Long.MAX_VALUE

    fun markSpoken() = markSpoken(android.os.SystemClock.elapsedRealtime())

    internal fun markSpoken(now: Long) {
        guardUntilMs = now + ECHO_DECAY_MS
    }

    fun isLikelySelfEcho(transcript: String): Boolean =
        isLikelySelfEcho(transcript, android.os.SystemClock.elapsedRealtime())

    internal fun isLikelySelfEcho(transcript: String, now: Long): Boolean {
        if (now < guardUntilMs) return true
        val h = transcript.trim().lowercase()
        val spoke = currentText.trim().lowercase()
        if (h.length < 8 || spoke.isBlank()) return false
        if (h.contains(spoke)) return true
        // A fragment of the spoken text counts as echo only with six or more words, so short
        // common phrases still pass.
        if (spoke.contains(h) && wordsOf(h).size >= MIN_ECHO_WORDS) return true
        return wordOverlapRatio(h, spoke) >= ECHO_WORD_OVERLAP
    }

    private const val ECHO_WORD_OVERLAP = 0.8

    private const val MIN_ECHO_WORDS = 6

    private const val MIN_ECHO_RUN_WORDS = 6

    private fun wordOverlapRatio(heard: String, spoke: String): Double {
        val heardWords = wordsOf(heard)
        if (heardWords.size < MIN_ECHO_WORDS) return 0.0
        val spokeWords = wordsOf(spoke).toSet()
        val overlapping = heardWords.count { it in spokeWords }
        return overlapping.toDouble() / heardWords.size.toDouble()
    }

    fun withoutSelfEcho(transcript: String): String? =
        withoutSelfEcho(transcript, android.os.SystemClock.elapsedRealtime())

    internal fun withoutSelfEcho(transcript: String, now: Long): String? {
        if (isLikelySelfEcho(transcript, now)) return null
        return stripEchoedTail(transcript, currentText)
    }

    internal fun stripEchoedTail(heard: String, spoken: String): String? {
        val spokenWords = wordsOf(spoken.lowercase())
        if (spokenWords.isEmpty()) return heard

        val heardTokens = Regex("[\\p{L}\\p{N}]+")
            .findAll(heard)
            .map { it.range.first to it.value.lowercase() }
            .toList()
        if (heardTokens.size < MIN_ECHO_RUN_WORDS) return heard

        var cutTokenIndex = -1
        // Tries suffixes from longest to shortest, and the first that appears contiguously in the
        // spoken words wins, so the earliest cut is used. For example, heard "ok a b c d e f" with
        // spoken "a b c d e f": i=0 fails because seven words exceed six, i=1 matches, and the
        // text is cut before "a", leaving "ok".
        for (i in 0..heardTokens.size - MIN_ECHO_RUN_WORDS) {
            val windowWords = heardTokens.subList(i, heardTokens.size).map { it.second }
            if (isRunOf(windowWords, spokenWords)) {
                cutTokenIndex = i
                break
            }
        }
        if (cutTokenIndex < 0) return heard

        val cutAt = heardTokens[cutTokenIndex].first
        val trimmed = heard.substring(0, cutAt).trim().trimEnd(',', ';', ':', '-', '\u2014').trim()
        val result = trimmed.ifBlank { null }
        Log.i("TtsArbiter", "echo weggeknipt: '$heard' -> '${result ?: ""}'")
        return result
    }

    private fun isRunOf(run: List<String>, spoken: List<String>): Boolean {
        if (run.isEmpty() || run.size > spoken.size) return false
        for (start in 0..spoken.size - run.size) {
            var match = true
            for (k in run.indices) {
                if (spoken[start + k] != run[k]) {
                    match = false
                    break
                }
            }
            if (match) return true
        }
        return false
    }

    private fun wordsOf(text: String): List<String> =
        text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }
}
