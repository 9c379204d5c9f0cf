package com.pritevo.app.family.push

/** Hulpfuncties voor de paniek-signaal-push. */
object PanicSignalPush {
    /**
     * A null priority, or any value other than "high" in any case, routes to CH_INFO.
     */
    const val KIND = "panic_signal"

    /** True als de prioriteit "high" is (hoofdletterongevoelig). */
    fun isHigh(priority: String?): Boolean =
        priority.equals("high", ignoreCase = true)

    /** Hoge prioriteit gaat naar het signaalkanaal, anders naar het info-kanaal. */
    fun channelId(priority: String?): String =
        if (isHigh(priority)) NotificationChannels.CH_SIGNAL else NotificationChannels.CH_INFO
}
