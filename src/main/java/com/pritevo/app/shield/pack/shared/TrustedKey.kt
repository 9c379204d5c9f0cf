package com.pritevo.app.shield.pack.shared

/**
 * One trusted signing key (SPKI/DER). The stored [der] is a copy of the given array and
 * [spkiDer] hands out copies, so no caller can mutate the key.
 */
class TrustedKey(val keyId: String, val alg: String, spkiDer: ByteArray) {
    internal val der: ByteArray = spkiDer.copyOf()
    val spkiDer: ByteArray get() = der.copyOf()
}
