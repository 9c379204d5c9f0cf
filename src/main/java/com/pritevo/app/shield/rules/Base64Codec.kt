package com.pritevo.app.shield.rules

import java.util.Base64

/** Standard base64 (RFC 4648) for the rules key and signatures; malformed text throws. */
object Base64Codec {
    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text.trim())
}
