/*
 * Lists the eight session actions, from resolving and advancing to closing.
 */
package com.pritevo.app.proactive

enum class SessionAction {
    RESOLVE_AND_ADVANCE,
    ANSWER_THEN_ADVANCE,
    ANSWER_THEN_REPEAT,
    ANSWER_THEN_SKIP,
    REPEAT,
    CLOSE,
    ASK_TO_SPEAK_UP,
    ASK_AGAIN_VOICE_UNSURE
}
