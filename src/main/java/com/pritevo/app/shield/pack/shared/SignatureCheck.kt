package com.pritevo.app.shield.pack.shared

/**
 * Signature primitive over the raw manifest bytes. The verifier never loads a key itself.
 */
fun interface SignatureCheck {
    /** true = signature valid; false = signature invalid; null = no usable key, which the
     *  manifest stage reports as key. */
    fun verify(alg: String, keyId: String?, message: ByteArray, signature: ByteArray): Boolean?
}
