/*
 * Locates the shared-pack root under an app files directory and moves state out of the legacy
 * directory before the shadow queue is opened. openShadowQueue calls ensureMigrated, which keys a
 * per-process set by canonical path under one lock, so each directory migrates at most once.
 * migrateLegacy then decides whether the legacy queue file moves, stays or is purged. isLink and
 * deleteTree underlie every filesystem step, so links are removed rather than followed, and every
 * failure is swallowed.
 */
package com.pritevo.app.shield.pack

import java.io.File
import java.io.IOException

/** Shadow queue + state live under the shared-pack root; the legacy
 *  `shield-pack` directory is migrated over on first touch, once per
 *  process. */
object SharedPackPaths {
    /** Queue file name (single home under the shared-pack root). */
    const val SHADOW_QUEUE = "shadow-queue.json"

    const val DIR = "shield-shared-pack"
    const val LEGACY_DIR = "shield-pack"
    private val migrationLock = Any()
    // Canonical dirs already migrated in this process: the one-time
    // migration must never re-run within one process.
    private val migratedDirs = HashSet<String>()

    /** The shared-pack root directory (created lazily by writers). */
    fun rootIn(filesDir: File): File = File(filesDir, DIR)

    /**
     * Run the one-time legacy migration, synchronized per process.
     * Idempotent and best-effort; reached through [openShadowQueue].
     */
    fun ensureMigrated(filesDir: File) {
        synchronized(migrationLock) {
            // The canonical path lets two spellings of the same directory share one entry; if
            // canonicalization throws, the absolute path stands in.
            val canonical = runCatching { filesDir.canonicalPath }
                .getOrElse { filesDir.absolutePath }
            // The directory is recorded before migrateLegacy runs, so a migration that fails part
            // way is not retried within this process.
            if (migratedDirs.add(canonical)) migrateLegacy(filesDir)
        }
    }

    /**
     * Open the shadow candidate queue rooted at [filesDir], guaranteeing
     * the legacy-directory migration has run for that directory first.
     */
    fun openShadowQueue(filesDir: File): ShieldPackShadowQueue {
        ensureMigrated(filesDir)
        return ShieldPackShadowQueue(File(rootIn(filesDir), SHADOW_QUEUE))
    }

    /**
     * One-time migration from the legacy `shield-pack` directory: a
     * regular, non-link queue file is moved to the shared-pack root unless
     * a queue already exists there, then the legacy directory is purged.
     * If the queue could not be moved, it is kept and only the rest of the
     * legacy directory is purged.
     *
     * Everything here is BEST-EFFORT and may silently do nothing.
     */
    fun migrateLegacy(filesDir: File) {
        val legacy = File(filesDir, LEGACY_DIR)
        try {
            // A dangling link at the legacy name reads as absent to exists(), but isLink still
            // catches it and it is purged below.
            if (!legacy.exists() && !isLink(legacy)) return
            // Preserve ONLY a regular queue file; a symlinked or non-file
            // queue carries no migratable state and is purged with the rest.
            val queueSurvives = !isLink(legacy) && legacy.isDirectory &&
                File(legacy, SHADOW_QUEUE).let { it.isFile && !isLink(it) }
            val oldQueue = File(legacy, SHADOW_QUEUE)
            val newQueue = File(rootIn(filesDir), SHADOW_QUEUE)
            // Never overwrite anything already present at the new home.
            if (queueSurvives && !newQueue.exists()) moveQueue(oldQueue, newQueue)
            // Keep the legacy queue only when it did not make it over.
            val keepQueue = queueSurvives && oldQueue.isFile && !isLink(oldQueue) && !newQueue.isFile
            // keepQueue is true only when the old queue is still a regular file and nothing
            // regular sits at the new path, for example after a failed copy. A queue moved by
            // rename, copied over, or shadowed by an existing new queue is deleted along with the
            // directory.
            if (keepQueue) {
                // Drop everything else, keep the queue.
                (legacy.listFiles() ?: emptyArray()).forEach { if (it.name != SHADOW_QUEUE) deleteTree(it) }
            } else {
                deleteTree(legacy)
            }
        } catch (_: Throwable) {
            // best-effort: migration leftovers never block sync
        }
    }

    /**
     * Best-effort non-destructive copy of the old queue to the new
     * shared-pack home. A same-filesystem rename is tried first; otherwise
     * a full copy is staged at a temp name and only then renamed onto the
     * canonical queue path. Nothing is overwritten before the replacement
     * is fully written, and the source is left in place.
     */
    private fun moveQueue(oldQueue: File, newQueue: File) {
        try {
            newQueue.parentFile?.mkdirs()
            if (oldQueue.renameTo(newQueue)) return // atomic, same filesystem
            // A staging file left over from an earlier interrupted run is overwritten by copyTo,
            // and the canonical queue path changes only through the final rename.
            val staging = File(newQueue.parentFile, "$SHADOW_QUEUE.migrating")
            try {
                oldQueue.copyTo(staging, overwrite = true)
                if (!staging.renameTo(newQueue)) throw IOException("rename failed")
            } catch (_: Throwable) {
                // Copy/rename failed: remove ONLY the staging sibling.
                runCatching { if (staging.exists()) staging.delete() }
                return
            }
            runCatching { if (staging.exists()) staging.delete() }
        } catch (_: Throwable) {
            // best-effort: leave whatever exists
        }
    }

    /** Whether [f] is a symbolic link (or otherwise not its canonical
     *  child). Errors read as link. */
    fun isLink(f: File): Boolean = runCatching {
        // Both sides canonicalize the parent, so only a link at f itself changes the result. A
        // path with no parent reads as not a link, and any exception reads as a link, so
        // deleteTree will not descend into it.
        f.absoluteFile.parentFile?.let { f.absoluteFile.canonicalFile != File(it.canonicalFile, f.name) } ?: false
    }.getOrDefault(true)

    /** Delete [f] without following symlinks. Best-effort, silent. */
    fun deleteTree(f: File) {
        if (isLink(f) || f.isFile) {
            f.delete()
            return
        }
        // Children are removed first because File.delete cannot remove a non-empty directory;
        // deletion results are ignored throughout.
        if (f.isDirectory) {
            val children = f.listFiles() ?: emptyArray()
            for (child in children) deleteTree(child)
        }
        f.delete()
    }
}
