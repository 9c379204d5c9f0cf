package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.ui.detectsStopIntent
import java.util.Locale

object ConversationClosers {

    fun isStop(text: String): Boolean = detectsStopIntent(text)

    /**
     * True when the text is only a bare acknowledgement or, after stripping
     * punctuation, one of the configured closer words.
     */
    fun isAcknowledgement(context: Context?, text: String): Boolean {
        if (SessionTurn.isBareAcknowledgement(text)) return true
        // Without a context, only bare acknowledgements count as closers.
        val words = context?.let { HouseRulesLocal.closerWords(it) } ?: emptySet()
        if (words.isEmpty()) return false
        // For example, "Oké, dank!" normalises to "oké dank" before the set lookup.
        val bare = text.lowercase(Locale.ROOT)
            .replace(Regex("[.,!?;:…'\"]"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")
        return bare in words
    }

    fun closes(context: Context?, text: String, restProposalOpen: Boolean = false): Boolean {
        if (isStop(text)) return true
        // A stop always closes, but acknowledgements do not while a rest proposal is open.
        return !restProposalOpen && isAcknowledgement(context, text)
    }
}
