package com.pritevo.app.shield.pack.shared

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * A rule-pack store at a single root directory. Nothing here parses,
 * interprets or serialises a pack: manifests, rules and policies are
 * opaque signed bytes to this component.
 *
 * Layout:
 * ```
 * <root>/<N>/{manifest.json, manifest.sig, <the rule files>}
 * <root>/seen/<N>    -- durable floor marker: N was installed or pruned
 * <root>/bad/<N>     -- known-bad marker -- enforced at install
 * <root>/.tmp-<N>    -- interrupted install (cleaned on next prune)
 * ```
 * A version directory holds exactly the [EXPECTED] entries
 * ([FILE_NAMES] plus the manifest and its signature), each a non-empty
 * top-level file of the version directory.
 *
 * Every known version number is remembered durably in the `seen`
 * markers ([install]/[prune]); the [floor] is
 * `max(installed versions, known-bad markers, seen markers)`, so
 * deleting version directories can never wind the floor back.
 */
class PackStore internal constructor(
    private val root: File,
    /** Test seam: invoked immediately before an install's commit
     *  rename (simulates process death mid-commit). No-op by default. */
    private val beforeCommit: () -> Unit,
) {
    /** @param root the store root directory. */
    constructor(root: File) : this(root, beforeCommit = {})

    /** A version's bytes, as loaded from disk. */
    class Stored(
        val version: Int,
        val manifestBytes: ByteArray,
        val signature: ByteArray,
        /** The rule files, by their fixed [FILE_NAMES] names. */
        val files: Map<String, ByteArray>,
    )

    enum class InstallResult { Installed, AlreadyInstalled, RefusedBad }

    /**
     * The highest COMPLETE version not marked bad whose files can be
     * read, or null when there is none.
     */
    fun current(): Stored? {
        val entries = listing() ?: return null
        val bad = readMarkers(BAD)
        // If the newest version cannot be read, the next lower one is used instead.
        for (v in completeVersions(entries).filter { it !in bad }.sortedDescending()) load(v)?.let { return it }
        return null
    }

    /**
     * The current rollback floor: the highest known version, across
     * installed versions, known-bad markers **and** seen markers, or
     * 0 when nothing was ever seen. Survives directory deletion.
     */
    fun floor(): Int {
        val entries = listing() ?: return 0
        // Every parseable directory name counts, even an incomplete one. .tmp- names never parse.
        return (entries.mapNotNull { parseVersion(it.name) } + readMarkers(BAD) + readMarkers(SEEN))
            .maxOrNull() ?: 0
    }

    /**
     * Installs a pack returned by [PackVerifier.verify] (its parts are
     * re-checked here); a pack synthesised from raw bytes is rejected.
     * The authenticated `version` is checked against known-bad markers
     * and COMPLETE installed state.
     *
     * Idempotent: if the version directory is already complete,
     * [InstallResult.AlreadyInstalled] is returned.
     *
     * @throws IllegalArgumentException for unverified or ill-formed
     *   parts. @throws IOException on any filesystem I/O failure.
     */
    fun install(pack: VerifiedPack): InstallResult {
        val version = pack.manifest.version
        require(pack.fromDownload) { "only a pack returned by PackVerifier.verify can be installed" }
        val files = pack.filesRaw
        // Key-set equality rejects both missing and extra rule files.
        require(files.keys == FILE_NAMES.toSet()) {
            "files must be exactly $FILE_NAMES"
        }
        require(pack.manifestRaw.isNotEmpty() && pack.signatureRaw.isNotEmpty() &&
            files.values.all { it.isNotEmpty() }) { "manifest, signature and files must not be empty" }
        // Markers are reread per install.
        if (version in readMarkers(BAD)) return InstallResult.RefusedBad
        val dest = File(root, version.toString())
        if (dest.isComplete()) return InstallResult.AlreadyInstalled

        root.ensureDir()
        val tmp = File(root, TMP_PREFIX + version)
        // A leftover .tmp from an interrupted install of the same version is discarded, so files
        // from the earlier attempt cannot leak into this one.
        tmp.deleteEntry()
        try {
            if (!tmp.mkdir()) throw IOException("cannot create $tmp")
            File(tmp, MANIFEST).writeSynced(pack.manifestRaw)
            File(tmp, SIGNATURE).writeSynced(pack.signatureRaw)
            for (n in FILE_NAMES) File(tmp, n).writeSynced(files.getValue(n))
            // The version is now known to exist on disk: remember it
            // durably before the rename can make it visible, so no
            // later directory deletion can hide it from the floor.
            mark(SEEN, version)
            beforeCommit()
            // A version directory present but incomplete, such as one with a missing or empty
            // file, is removed so the rename has a free target.
            dest.deleteEntry()
            if (!tmp.renameTo(dest)) throw IOException("cannot rename $tmp to $dest")
        } catch (primary: Throwable) {
            // If cleanup fails, that failure is attached to the original error and the original is
            // still thrown.
            try { tmp.deleteEntry() } catch (cleanup: Throwable) { primary.addSuppressed(cleanup) }
            throw primary
        }
        return InstallResult.Installed
    }

    /**
     * Records [version] as known-bad: it is never installed again, and
     * the floor includes it. Idempotent.
     */
    fun markBad(version: Int) {
        // A floor of 0 means nothing was seen, so 0 cannot be a version.
        require(version >= 1) { "version must be >= 1" }
        if (version in readMarkers(BAD)) return
        root.ensureDir()
        mark(BAD, version)
    }

    /** Whether known-bad evidence exists for [version]. */
    fun isBad(version: Int): Boolean = version in readMarkers(BAD)

    /**
     * Prunes to the newest [keep] loadable COMPLETE non-bad versions at
     * the root: every other version directory and interrupted install
     * (`.tmp-*`) is deleted; the `bad` and `seen` markers are never
     * pruned. The highest pruned version is remembered as seen FIRST, so
     * the floor keeps covering it.
     *
     * @param keep how many complete versions to retain.
     */
    fun prune(keep: Int = 2) {
        require(keep >= 1) { "keep must be >= 1" }
        val entries = listing() ?: return
        val bad = readMarkers(BAD)
        val seen = readMarkers(SEEN)
        val keepers = HashSet<String>()
        for (v in completeVersions(entries).filter { it !in bad }.sortedDescending()) {
            if (keepers.size == keep) break
            // Unreadable versions do not fill a keep slot, so they fall into doomed.
            if (load(v) != null) keepers.add(v.toString())
        }
        val doomed = entries.filter {
            // Only version directories and .tmp- entries are deleted, bad ones included. Other
            // names are left alone.
            it.name != BAD && it.name != SEEN && it.name !in keepers &&
                (it.name.startsWith(TMP_PREFIX) || parseVersion(it.name) != null)
        }
        // Remember what we are about to destroy, durably, BEFORE
        // destroying it: the floor must keep covering pruned versions.
        doomed.mapNotNull { parseVersion(it.name) }.maxOrNull()?.let { newMax ->
            if (newMax !in seen) mark(SEEN, newMax)
        }
        for (e in doomed) e.deleteEntry()
    }

    private fun listing(): Array<File>? {
        if (!root.exists()) return null
        if (!root.isDirectory) throw IOException("$root is not a directory")
        return root.listFiles() ?: throw IOException("cannot list $root")
    }

    /** A `seen`/`bad` entry that is listed in an existing root but cannot
     *  be read as a directory is an explicit I/O failure, never silently
     *  empty evidence. */
    private fun readMarkers(name: String): Set<Int> {
        val dir = File(root, name)
        if (!dir.exists()) {
            // The name is listed but exists() is false, as with a dangling link. Reporting no
            // markers here would lower the floor or forget a bad version, so it fails instead.
            if (root.exists() && name in (root.list() ?: throw IOException("cannot list $root"))) {
                throw IOException("$dir is not a readable directory")
            }
            return emptySet()
        }
        if (!dir.isDirectory) throw IOException("$dir is not a directory")
        val names = dir.list() ?: throw IOException("cannot list $dir")
        return names.mapNotNull(::parseVersion).toSet()
    }

    private fun mark(dirName: String, version: Int) {
        val dir = File(root, dirName)
        dir.ensureDir()
        val marker = File(dir, version.toString())
        // createNewFile returns false when the marker already exists. That case counts as success,
        // so marking twice is harmless.
        if (!marker.createNewFile() && !marker.exists()) throw IOException("cannot create $marker")
    }

    private fun load(v: Int): Stored? {
        val dir = File(root, v.toString())
        return try {
            Stored(
                version = v,
                manifestBytes = File(dir, MANIFEST).readBytes(),
                signature = File(dir, SIGNATURE).readBytes(),
                files = FILE_NAMES.associateWith { File(dir, it).readBytes() },
            )
        } catch (e: IOException) {
            null
        }
    }

    private fun completeVersions(entries: Array<File>): List<Int> =
        entries.mapNotNull { f -> parseVersion(f.name)?.takeIf { f.isComplete() } }

    /**
     * Exact equality of the listing rejects stray extra entries. A zero-length file also makes the
     * version incomplete.
     */
    private fun File.isComplete(): Boolean = isDirectory && (list()?.toSet() == EXPECTED) &&
        EXPECTED.all { File(this, it).run { isFile && length() > 0L } }

    /**
     * mkdirs can return false when another caller created the directory first. isDirectory is
     * checked again so that race does not throw.
     */
    private fun File.ensureDir() { if (!isDirectory && !mkdirs() && !isDirectory) throw IOException("cannot create $this") }

    /** Flushes content to stable storage before the file enters the
     *  commit path. */
    private fun File.writeSynced(bytes: ByteArray) {
        FileOutputStream(this).use {
            // flush() alone leaves data in OS buffers. sync() forces it to disk before the rename
            // exposes the file.
            it.write(bytes); it.flush(); it.fd.sync()
        }
    }

    private fun File.deleteEntry() {
        // This removes a file, an empty directory or a link itself in one step. Recursion is only
        // for non-empty directories.
        if (delete()) return
        if (isDirectory) {
            // A link that failed deletion is not traversed or deleted
            // through.
            if (canonicalFile != File(parentFile.canonicalFile, name)) {
                throw IOException("$this is a link; not deleting through it")
            }
            for (c in listFiles() ?: throw IOException("cannot list $this")) c.deleteEntry()
            if (!delete()) throw IOException("cannot delete $this")
        } else if (exists()) {
            throw IOException("cannot delete $this")
        }
    }

    private fun parseVersion(s: String): Int? {
        if (!VERSION.matches(s)) return null
        val v = s.toLong()
        // Ten digits can exceed Int.MAX_VALUE, so "9999999999" passes the pattern but is rejected
        // here rather than wrapping. With no leading zeros, each version has exactly one directory
        // name.
        return if (v <= Int.MAX_VALUE) v.toInt() else null
    }

    private companion object {
        const val TMP_PREFIX = ".tmp-"
        const val SEEN = "seen"
        const val BAD = "bad"
        const val MANIFEST = "manifest.json"
        const val SIGNATURE = "manifest.sig"
        val FILE_NAMES = listOf("shield-rules.json", "scamshield-policy.json", "selftest-vectors.jsonl")
        val EXPECTED = (FILE_NAMES + MANIFEST + SIGNATURE).toSet()
        /** Positive decimal version without leading zeros, at most ten digits. */
        val VERSION = Regex("[1-9][0-9]{0,9}")
    }
}
