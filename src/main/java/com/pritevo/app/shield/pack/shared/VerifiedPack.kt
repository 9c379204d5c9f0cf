package com.pritevo.app.shield.pack.shared

/**
 * A pack that passed stages 1 to 3. The raw fields keep the arrays as given; the public
 * accessors hand out copies, so a returned array never aliases the stored state.
 */
class VerifiedPack(
    val manifest: PackManifest,
    internal val manifestRaw: ByteArray,
    internal val signatureRaw: ByteArray,
    internal val filesRaw: Map<String, ByteArray>,
    /** true when verified from a download, false when a stored pack was re-verified. */
    internal val fromDownload: Boolean,
) {
    val manifestBytes: ByteArray get() = manifestRaw.copyOf()
    val signature: ByteArray get() = signatureRaw.copyOf()
    val files: Map<String, ByteArray> get() = filesRaw.mapValues { it.value.copyOf() }
}
