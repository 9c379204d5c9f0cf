package com.pritevo.app.voice

import com.pritevo.app.locale.HostLanguage

/**
 * Clip-quality gate: turns measured [ClipStats] into a [ClipVerdict] and the
 * line to speak when the user should try again.
 */
object ClipQuality {

    /** Minimum duration of speech. */
    const val MIN_SPEECH_MS = 2_500L

    /** Maximum fraction of clipped samples. */
    const val MAX_CLIPPED_FRACTION = 0.005

    /** 90th-percentile RMS below which the speaker was too quiet. */
    const val MIN_SPEECH_RMS_P90 = 250.0

    /** Minimum ratio of the median speech level to the noise floor. */
    const val MIN_SPEECH_TO_FLOOR = 4.0

    /**
     * Apply the gates to measured [stats]. First match wins:
     * too short → clipping → too quiet → noisy → OK.
     *
     * NOISY when the noise floor is above 180 RMS, or when the median speech
     * level is less than [MIN_SPEECH_TO_FLOOR] times the floor.
     */
    fun assess(stats: ClipStats): ClipVerdict = when {
        stats.speechMs < MIN_SPEECH_MS -> ClipVerdict.TOO_SHORT
        stats.clippedFraction > MAX_CLIPPED_FRACTION -> ClipVerdict.CLIPPING
        stats.speechRmsP90 < MIN_SPEECH_RMS_P90 -> ClipVerdict.TOO_QUIET
        stats.floorRms > 180.0 ||
            stats.speechRmsMedian < stats.floorRms * MIN_SPEECH_TO_FLOOR -> ClipVerdict.NOISY
        else -> ClipVerdict.OK
    }

    /**
     * The line asking the user to try again, in Dutch or English depending on
     * [lang]. `null` for [ClipVerdict.OK] (no line needs to be spoken).
     */
    fun retryLine(verdict: ClipVerdict, lang: String = HostLanguage.current): String? =
        if (HostLanguage.isDutch(lang)) retryLineNl(verdict) else retryLineEn(verdict)

    private fun retryLineEn(verdict: ClipVerdict): String? = when (verdict) {
        ClipVerdict.OK -> null
        ClipVerdict.TOO_SHORT -> "Feel free to tell me a bit more, I'm listening."
        ClipVerdict.TOO_QUIET -> "I heard you a bit softly. Could you tell me again, a little louder?"
        ClipVerdict.CLIPPING -> "You don't need to talk so loudly, just the way you always talk. One more time?"
        ClipVerdict.NOISY -> "There's some noise in the background. Could you turn it down and tell me again?"
        ClipVerdict.SECOND_VOICE -> "I think I heard someone else too. Could you tell me again, just you?"
    }

    private fun retryLineNl(verdict: ClipVerdict): String? = when (verdict) {
        ClipVerdict.OK -> null
        ClipVerdict.TOO_SHORT -> "Vertel er gerust wat meer over, ik luister."
        ClipVerdict.TOO_QUIET -> "Ik hoorde je wat zacht. Wil je het nog een keer vertellen, iets luider?"
        ClipVerdict.CLIPPING -> "Je hoeft niet zo hard te praten hoor, gewoon zoals je altijd praat. Nog een keer?"
        ClipVerdict.NOISY -> "Er is wat geluid op de achtergrond. Kun je dat even zachter zetten en het nog een keer vertellen?"
        ClipVerdict.SECOND_VOICE -> "Ik hoorde volgens mij ook iemand anders. Wil je het nog een keer vertellen, alleen jij?"
    }
}
