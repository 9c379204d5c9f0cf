package com.pritevo.app.proactive

import android.content.Context

// This file shows part 17 of 19 of the ProactiveVoiceAnswerFlow class. This part holds a suspend helper that
// asks the companion for a reply and returns the reply text. The members it uses from other parts are:
//   suspend fun askCompanionReply(context: Context, userText: String, triggerQuestion: String, say: suspend (String) -> Unit, singleTurnCheck: Boolean, list: List<*>? = null, unconfirmedUrgent: Boolean): CheckReply
//   private class CheckReply
internal object ProactiveVoiceAnswerFlow {

    /**
     * Defaults to a single-turn check with no unconfirmed urgency, and returns only the reply text
     * from the CheckReply.
     */
    private suspend fun askCompanion(
        context: Context,
        userText: String,
        triggerQuestion: String,
        say: suspend (String) -> Unit,
        singleTurnCheck: Boolean = true,
        unconfirmedUrgent: Boolean = false
    ): String {
        // Named argument needed because list sits between singleTurnCheck and unconfirmedUrgent;
        // list keeps its null default.
        return askCompanionReply(
            context,
            userText,
            triggerQuestion,
            say,
            singleTurnCheck,
            unconfirmedUrgent = unconfirmedUrgent
        ).text
    }
}
