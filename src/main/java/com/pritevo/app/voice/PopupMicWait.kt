package com.pritevo.app.voice

/**
 * Het wachtpad van de pop-up-tik: zolang de chat de mic vasthoudt, wacht de tik
 * en probeert opnieuw, tot een plafond van [MAX_RETRIES].
 */
object PopupMicWait {

    /** Hoe vaak een wachtende tik de mic opnieuw zoekt voor 'ie 't opgeeft. */
    const val MAX_RETRIES = 3

    /** Interval tussen pogingen, in ms. */
    const val RETRY_MS = 5_000L

    /**
     * De volgende stap.
     *
     * @param chatHoldsMic `true` als de chat de mic vasthoudt.
     * @param waitsDone hoeveel wachtstappen eerder al gedaan zijn.
     */
    fun next(chatHoldsMic: Boolean, waitsDone: Int): Step = when {
        // The chat is checked first, so a released mic always gives GO, even after the retries ran
        // out. With MAX_RETRIES 3, waitsDone 0 to 2 wait, about 15 s in all.
        !chatHoldsMic -> Step.GO
        waitsDone < MAX_RETRIES -> Step.WAIT
        else -> Step.GIVE_UP
    }

    /** De stap in het wachtpad. */
    enum class Step { GO, WAIT, GIVE_UP }
}
