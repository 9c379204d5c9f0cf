package com.pritevo.app.net

import kotlinx.serialization.json.Json

/**
 * 64 * 1024 gives a 65,536-byte cap on the manifest.
 */
private const val SHARED_PACK_MANIFEST_MAX_BYTES = 64 * 1024L
private const val SHARED_PACK_SIGNATURE_MAX_BYTES = 1024L

// Encoder used only to measure the size of a reclassify request body; nulls are omitted.
private val reclassifySizeJson = Json { explicitNulls = false }

/**
 * Counts UTF-8 bytes, so a non-ASCII character adds more than one.
 */
fun reclassifyBodyBytes(rows: List<ReclassifyRequestRow>, hostLanguage: String): Int =
    reclassifySizeJson
        .encodeToString(ReclassifyBody.serializer(), ReclassifyBody(rows, hostLanguage))
        .toByteArray(Charsets.UTF_8)
        .size
