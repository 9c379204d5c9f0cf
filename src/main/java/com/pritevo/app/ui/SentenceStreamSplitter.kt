package com.pritevo.app.ui

/**
 * Cuts a reply that arrives in pieces into whole sentences, so each can be spoken (or its audio
 * fetched) as soon as it is complete. A sentence ends at '.', '!', '?' or '…' followed by white
 * space; a run of marks ("?!", "...") stays with its sentence.
 */
class SentenceStreamSplitter {
    private val pending = StringBuilder()

    /** Adds [delta] and returns the sentences it completed, trimmed, in order. */
    fun feed(delta: String): List<String> {
        pending.append(delta)
        val sentences = mutableListOf<String>()
        var start = 0
        for (i in 0 until pending.length - 1) {
            if (pending[i] in ENDS && pending[i + 1].isWhitespace()) {
                val sentence = pending.substring(start, i + 1).trim()
                if (sentence.isNotEmpty()) sentences += sentence
                start = i + 1
            }
        }
        pending.delete(0, start)
        return sentences
    }

    /** The text after the last complete sentence, trimmed, or null when nothing is left. */
    fun flush(): String? {
        val rest = pending.toString().trim()
        pending.clear()
        return rest.ifEmpty { null }
    }

    private companion object {
        val ENDS = setOf('.', '!', '?', '…')
    }
}
