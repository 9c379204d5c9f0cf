package com.pritevo.app.proactive

/**
 * What Back means for the popup.
 *
 * Back normally declines the question - unless the popup was launched on a
 * sleeping phone and narea has not spoken yet, where a Back press is not
 * taken as the host's answer.
 */
object PopupBackPolicy {
    /**
     * The longest Back is swallowed after the popup opened.
     */
    const val MAX_SWALLOW_MS = 20_000L

    /**
     * How long a chime may run before its watchdog stands it down.
     */
    const val CHIME_WATCHDOG_MS = 12_000L

    /**
     * @param launchedOnSleepingPhone whether the popup was launched on a
     *   sleeping phone.
     * @param nareaSpoke whether narea has actually spoken in this popup.
     */
    fun swallowBack(
        launchedOnSleepingPhone: Boolean,
        nareaSpoke: Boolean,
        sinceOpenMs: Long,
    ): Boolean =
        launchedOnSleepingPhone && !nareaSpoke && sinceOpenMs < MAX_SWALLOW_MS

    /**
     * Whether a Back closes an open question - exactly when [backDeclines]
     * would decline it.
     */
    fun closesQuestionOnBack(
        nareaSpoke: Boolean,
        sourceType: TriggerSourceType,
        isOpen: Boolean,
    ): Boolean = isOpen && backDeclines(nareaSpoke, sourceType)

    /**
     * Whether a Back should decline the question: only once narea has spoken,
     * and never for medication, alarm-audio sources, or sources that stay
     * silent until their deadline.
     */
    fun backDeclines(
        nareaSpoke: Boolean,
        sourceType: TriggerSourceType,
    ): Boolean =
        nareaSpoke &&
            sourceType != TriggerSourceType.MEDICATION &&
            !sourceType.usesAlarmAudio &&
            !MorningCheckEscalation.silentUntilDeadline(sourceType)
}
