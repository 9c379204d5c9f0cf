package com.pritevo.app.net

import com.pritevo.app.shield.pack.shared.PackManifestCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pulls one shared-pack file for `version`. The body is capped at 5 MiB.
 */
suspend fun NareaApi.sharedPackFile(version: Int, name: String): ByteArray = withContext(Dispatchers.IO) {
    // Versions below 1 are rejected before any request is made.
    if (version < 1 || name !in PackManifestCodec.FILE_NAMES) {
        // path-traversal guard: `name` becomes a URL path segment.
        throw IllegalArgumentException("bad pack file")
    }
    // 5_242_880 is 5 * 1024 * 1024, the 5 MiB cap.
    val body = getSharedPackBytes(
        relativePath = "$version/$name",
        cap = 5_242_880L,
        timeoutMs = sharedPackFileTimeoutMs,
    )
    // No body for the file is reported to the caller as an error.
    body ?: throw ShieldPackHttpException(204)
}
