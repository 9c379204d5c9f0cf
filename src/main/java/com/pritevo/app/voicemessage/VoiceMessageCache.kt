package com.pritevo.app.voicemessage

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.json.Json

/**
 * On-device cache + index of the member's Voice Messages, so playback works
 * offline. Files for messages no longer listed are removed by [prune].
 */
object VoiceMessageCache {
    private const val INDEX_FILE = "index.json"
    private val json = Json { ignoreUnknownKeys = true }

    /** The cache directory under app-private storage. */
    fun dir(context: Context): File = File(context.filesDir, "voice-messages").apply { mkdirs() }

    /**
     * Where voice [id]'s audio bytes live once downloaded. The file always sits
     * directly inside [dir]; an [id] that would resolve elsewhere is rejected.
     */
    fun fileFor(context: Context, id: String): File {
        val base = dir(context)
        val file = File(base, "$id.m4a")
        // Canonical paths resolve ".." and separators, so ids like "../x" or "a/b" leave the
        // directory and fail here.
        require(file.canonicalFile.parentFile == base.canonicalFile) { "Invalid voice message id" }
        return file
    }

    /** True when voice [id]'s file exists and is non-empty. */
    fun isCached(context: Context, id: String): Boolean =
        runCatching { fileFor(context, id).length() > 0 }.getOrDefault(false)

    /** Persists the given list of messages as the index. */
    @Throws(FileNotFoundException::class)
    fun saveIndex(context: Context, messages: List<VoiceMessage>) {
        File(dir(context), INDEX_FILE).writeText(
            json.encodeToString(VoiceMessagesResponse.serializer(), VoiceMessagesResponse(messages)),
        )
    }

    /**
     * The indexed voice messages whose bytes are on device, in index order.
     * An unreadable index yields an empty list.
     */
    fun index(context: Context): List<VoiceMessage> {
        val indexFile = File(dir(context), INDEX_FILE)
        if (!indexFile.exists()) return emptyList()
        // Malformed JSON or a failed read gives an empty list instead of throwing.
        val all = runCatching {
            json.decodeFromString(VoiceMessagesResponse.serializer(), indexFile.readText()).messages
        }.getOrDefault(emptyList())
        // Drops entries whose file is missing or empty, or whose id fileFor rejects.
        return all.filter { isCached(context, it.id) }
    }

    /** Deletes cached files whose id is not in [keep]; the index file is kept. */
    fun prune(context: Context, keep: Set<String>) {
        dir(context).listFiles()?.forEach { file ->
            if (file.name == INDEX_FILE) return@forEach
            // The stem before the last extension is the id, so "abc.m4a" stays when "abc" is kept;
            // an empty keep deletes every file but the index.
            if (file.nameWithoutExtension !in keep) file.delete()
        }
    }
}
