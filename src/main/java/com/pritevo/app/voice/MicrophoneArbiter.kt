package com.pritevo.app.voice

/**
 * Singleton-lease voor de microfoon: er is steeds hooguit één opnemer, en een
 * nieuwe claim stopt de vorige eigenaar.
 */
object MicrophoneArbiter {

    /**
     * This must equal the label the chat passes to claim. chatHoldsMic and mayClaimUnlessBusy
     * compare owner labels by string equality, so any other label does not count as the chat.
     */
    const val CHAT_LABEL = "CompanionViewModel"

    private val arbiter = SingleOwnerArbiter()

    /** Claim de mic (markeer mij als opnemer). */
    fun claim(label: String, stop: () -> Unit): SingleOwnerArbiter.Releasable =
        arbiter.claim(label, stop)

    /**
     * Claim alleen als de TTS **nu niet** aan het uitspreken is
     * ([TtsArbiter.isSpeaking]) — anders `null`.
     */
    fun claimUnlessSpeaking(label: String, stop: () -> Unit): SingleOwnerArbiter.Releasable? =
        if (TtsArbiter.isSpeaking()) null else arbiter.claim(label, stop)

    /** Houdt de chat de mic vast? */
    fun chatHoldsMic(): Boolean = arbiter.currentLabel() == CHAT_LABEL

    /**
     * Mag een claim doorgaan? **Nee** zolang de TTS nog spreekt **of** de chat de mic
     * houdt. Pure functie zodat dit criterium los van de audio-singletons testbaar is.
     */
    fun mayClaimUnlessBusy(speaking: Boolean, ownerLabel: String?): Boolean =
        !speaking && ownerLabel != CHAT_LABEL

    /**
     * [claim], tenzij de TTS nu spreekt óf de chat de mic eigenaar is
     * ([mayClaimUnlessBusy]) — dan `null`.
     */
    fun claimUnlessBusy(label: String, stop: () -> Unit): SingleOwnerArbiter.Releasable? =
        if (mayClaimUnlessBusy(TtsArbiter.isSpeaking(), arbiter.currentLabel()))
            /**
             * When busy, this returns null instead of claiming, so this path never stops the
             * chat's recording.
             */
            arbiter.claim(label, stop) else null

    /** Stop de actieve opname, ongeacht wie 'm startte. */
    fun silence() {
        arbiter.preempt()
    }

    internal fun reset() {
        arbiter.reset()
    }
}
