/*
 * Builds the list of TrustedKey entries for the shared pack: the baked key, decoded from the
 * embedded base64 SPKI, followed by an optional successor decoded the same way. If either decode
 * yields null, IllegalArgumentException is thrown, so bad key material shows up in
 * SharedPackKeys.build as a null keyring rather than as a shorter trust set.
 */
@file:JvmName("SharedPackKeysKt")

package com.pritevo.app.shield.pack

import com.pritevo.app.shield.pack.shared.PackVerifier
import com.pritevo.app.shield.pack.shared.TrustedKey

/**
 * The real trust set: the baked key first, then the rotation successor
 * ([SharedPackKeys.SUCCESSOR_KEY_ID]) when [successorPublicB64] is
 * non-null. Malformed key material throws, which [SharedPackKeys.build]
 * turns into shared-pack-off.
 */
internal fun sharedPackKeys(
    successorPublicB64: String? = SharedPackKeys.SUCCESSOR_PUBLIC_KEY_B64,
): List<TrustedKey> {
    val der = PackVerifier.decodeSignature(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQJQlZSiiHhhh7m4J9KLfQOCvQd8jUDaoj1F" +
            "CYd2atiMC+dwlXNuOIYOBORW+uQQ44xMZm8Ch7J6N3dQE08mfFw==",
    ) ?: throw IllegalArgumentException("baked key is not strict base64")
    val baked = TrustedKey(
        keyId = SharedPackKeys.KEY_ID,
        alg = SharedPackKeys.ALG,
        spkiDer = der,
    )
    // A null successor means baked-key trust only; malformed successor
    // material throws instead of being silently skipped.
    val successor = successorPublicB64?.let {
        TrustedKey(
            keyId = SharedPackKeys.SUCCESSOR_KEY_ID,
            alg = SharedPackKeys.ALG,
            spkiDer = PackVerifier.decodeSignature(it)
                ?: throw IllegalArgumentException("successor key is not strict base64"),
        )
    }
    // listOfNotNull drops an absent successor, which leaves a one-entry list holding only the
    // baked key.
    return listOfNotNull(baked, successor)
}
