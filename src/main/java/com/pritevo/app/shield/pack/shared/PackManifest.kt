package com.pritevo.app.shield.pack.shared

/**
 * Fields are held as given; this class checks no format, range or ordering.
 */
class PackManifest(
  val format: String,
  val product: String,
  val version: Int,
  val packVersion: String,
  val policyVersion: String,
  val stage: String,
  val createdMs: Long,
  val expiresMs: Long,
  val minAppVersion: String,
  val keyId: String,
  val alg: String,
  val denyPrefixes: List<String>,
  val files: Map<String, FileEntry>,
) {
  /** A manifest's record of one file: its SHA-256 and its size in bytes. */
  class FileEntry(val sha256: String, val bytes: Long)
}
