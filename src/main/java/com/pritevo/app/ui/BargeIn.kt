package com.pritevo.app.ui

/**
 * What to do with a follow-up after a reply: whether to offer it to the person, and whether a
 * family alert goes out right away.
 */
data class HeldFollowUp(
    /** Offer the recording to the person; only when a recording is wanted and nothing interrupted. */
    val offerToPerson: Boolean,
    /** A family alert is pending and is sent without waiting. */
    val telegramNow: Boolean
)

/**
 * An interruption cancels only the recording offer; a pending family alert is still sent.
 */
fun heldFollowUp(interrupted: Boolean, wantsRecording: Boolean, hasFamilyAlert: Boolean): HeldFollowUp =
    HeldFollowUp(offerToPerson = wantsRecording && !interrupted, telegramNow = hasFamilyAlert)

/** What one tap on the microphone does. */
enum class HostMicTap {
    /** Interrupts the speech in progress and listens. */
    BargeIn,

    /** Starts listening normally. */
    StartListening,
}

/** A tap while speaking (and with no SOS in progress) interrupts; otherwise it starts listening. */
fun hostMicTap(nareaSpeaking: Boolean, sosIdle: Boolean): HostMicTap {
    // During an SOS, a tap never interrupts speech, even while speaking.
    if (nareaSpeaking && sosIdle) return HostMicTap.BargeIn

    return HostMicTap.StartListening
}

/**
 * Whether the microphone opens by itself after a reply: only when nothing is being spoken, the mic
 * is not held, the last reply asked a question and no SOS is in progress.
 */
fun classicAutoListenOpens(
    speaking: Boolean,
    holdMic: Boolean,
    lastSpokenContainsQuestion: Boolean,
    sosIdle: Boolean
): Boolean =
    !speaking && !holdMic && lastSpokenContainsQuestion && sosIdle

/**
 * Speaks [sentences] one at a time. [shouldStop] is asked before every sentence, so an
 * interruption takes effect between sentences.
 */
suspend fun playSentences(
    sentences: List<String>,
    shouldStop: (Int) -> Boolean,
    setSuppressAutoListen: (Boolean) -> Unit,
    speak: suspend (String) -> Unit
) {
    sentences.forEachIndexed { index, sentence ->
        if (shouldStop(index)) {
            // Released before returning, so stopping partway never leaves auto-listen suppressed.
            setSuppressAutoListen(false)

            return
        }

        // Auto-listen stays suppressed between sentences and is released for the last one.
        setSuppressAutoListen(index < sentences.lastIndex)
        // With three sentences, suppression is true before indices 0 and 1 and false before index
        // 2.
        speak(sentence)
    }
}
