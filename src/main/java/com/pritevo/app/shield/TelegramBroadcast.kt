package com.pritevo.app.shield

/** Herkent Telegram-broadcastberichten. */
object TelegramBroadcast {

    /** True als dit een groepsgesprek is met een conversatietitel. */
    fun isBroadcast(isGroupConversation: Boolean, hasConversationTitle: Boolean): Boolean =
        isGroupConversation && hasConversationTitle
}
