package com.pritevo.app.shield.pack

import com.pritevo.app.shield.pack.shared.SignatureCheck

/** A signature verifier paired with its key fingerprint. */
class SharedPackKeyring(
    val check: SignatureCheck,
    val fingerprint: String,
)
