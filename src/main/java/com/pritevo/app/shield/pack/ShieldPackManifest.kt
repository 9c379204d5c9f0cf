/*
 * Turns bundled manifest JSON into a ShieldPackManifest by checking the top-level object, its
 * version and packVersion, and one hash-and-size entry per expected file. parseBundled never reads
 * stage, expiresMs or policyVersion from the JSON, so they keep their defaults. Any failed check
 * throws IllegalArgumentException.
 */
package com.pritevo.app.shield.pack

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 시크릿 팩 매니페스트. 번들 JSON에서 [Companion.parseBundled]로 읽는다.
 */
class ShieldPackManifest(
    val version: Int,
    val packVersion: String,
    /** 키는 정확히 [ShieldPackFormat.FILE_NAMES] — 다르면 파스가 거부한다. */
    val files: Map<String, FileEntry>,
    /** 기본값은 shadow. */
    val stage: String = "shadow",
    /** epoch millis. 기본값은 만료 없음(Long.MAX_VALUE). */
    val expiresMs: Long = Long.MAX_VALUE,
    val policyVersion: String? = null,
) {
    class FileEntry(val sha256: String, val bytes: Long)

    companion object {
        /**
         * Only lowercase hex is accepted, so an uppercase digest fails the match.
         */
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        /**
         * Allows 1 to 64 characters of letters, digits, dot, underscore or hyphen; "v1.2" passes
         * and an empty string does not.
         */
        private val PACK_VERSION = Regex("^[A-Za-z0-9._-]{1,64}$")

        /** 번들 매니페스트 파서. 형식이 어긋나면 IllegalArgumentException을 던진다. */
        fun parseBundled(json: String): ShieldPackManifest {
            val root = Json.parseToJsonElement(json)
            val o = root as? JsonObject ?: fail("not an object")
            val version = o["version"].requireInt("version")
            require(version >= 0) { "version" }
            val packVersion = o["packVersion"].requireString("packVersion")
            require(PACK_VERSION.matches(packVersion)) { "packVersion" }
            val files = o["files"] as? JsonObject ?: fail("files")
            // Set equality ignores key order but rejects both missing and extra file names.
            require(files.keys == ShieldPackFormat.FILE_NAMES) { "files must be exactly ${ShieldPackFormat.FILE_NAMES}" }
            return ShieldPackManifest(
                version = version,
                packVersion = packVersion,
                files = files.mapValues { (_, v) ->
                    val f = v as? JsonObject ?: fail("file entry")
                    val sha256 = f["sha256"].requireString("sha256")
                    require(SHA256.matches(sha256)) { "sha256" }
                    val bytes = f["bytes"].requireLong("bytes")
                    // 파일 하나는 1바이트 이상 4 MiB 이하
                    require(bytes in 1L..4_194_304L) { "bytes out of range" }
                    FileEntry(sha256 = sha256, bytes = bytes)
                },
            )
        }

        /**
         * The Nothing return type lets it sit on the right of ?: in the checks above.
         */
        private fun fail(what: String): Nothing =
            throw IllegalArgumentException("manifest: $what")

        private fun JsonElement?.requireString(what: String): String =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fail(what)

        /**
         * Quoted numbers such as "3" are rejected by takeUnless. A JSON null has content "null",
         * and a value like 3.5 or one beyond Int range gives null from toIntOrNull, so all of
         * these reach fail.
         */
        private fun JsonElement?.requireInt(what: String): Int =
            (this as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toIntOrNull() ?: fail(what)

        private fun JsonElement?.requireLong(what: String): Long =
            (this as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toLongOrNull() ?: fail(what)
    }
}
