/*
 * Names the channels a proactive message can be delivered through.
 */
package com.pritevo.app.proactive

enum class DeliveryChannel {
    OVERLAY,
    IN_CHAT,
    NOTIFICATION,
    SILENT_CARD,
    VOICE_REPEAT
}
