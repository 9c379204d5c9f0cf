package com.pritevo.app.family.ui.theme

import androidx.compose.ui.graphics.Color

/** Channel brand colors keyed by channel id; unknown channels get a neutral gray. */
fun channelBrandColor(channel: String, dark: Boolean): Color = when (channel) {
    "telegram" -> Color(0xFF229ED9)
    "whatsapp" -> Color(0xFF25D366)
    "email" -> Color(0xFF607D8B)
    "sms" -> Color(0xFF4A90D9)
    // X and TikTok: black in light, slate gray in dark.
    "x" -> if (dark) Color(0xFF4A5968) else Color(0xFF000000)
    "instagram" -> Color(0xFFC13584)
    "facebook" -> Color(0xFF1877F2)
    "snapchat" -> Color(0xFFFFC700)
    "tiktok" -> if (dark) Color(0xFF4A5968) else Color(0xFF000000)
    else -> Color(0xFF9E9E9E)
}

/** Glyph color for symbols resting on a brand fill. */
val ChannelIconTint = Color.White
