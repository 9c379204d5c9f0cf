package com.pritevo.app.shield

/** Source channel of a captured message. */
enum class Channel {
    /**
     * OTHER covers any source outside the named channels.
     */
    SMS, WHATSAPP, EMAIL, TELEGRAM, SNAPCHAT, FACEBOOK, INSTAGRAM, TIKTOK, X, OTHER
}
