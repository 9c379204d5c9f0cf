package com.pritevo.app.shield.pack

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Durable queue for pack shadow-mode telemetry: events are persisted and drained in batches.
 *
 * Stored as a small JSON array in [file], mirrored in memory. Bounded by [cap] so a never-drained
 * queue can't grow without limit. A null [file] keeps it in memory only.
 */
class ShieldPackShadowQueue(
    private val file: File?,
    private val cap: Int = 500,
) : ShieldPackShadowSink {

    /**
     * No equals/hashCode, so two entries with the same fields stay distinct and removal matches by
     * object identity.
     */
    private class Entry(
        val packVersion: String,
        var version: Int,
        val event: ShieldPackShadowEvent,
    )

    /** A drained slice handed to the transport. */
    class Batch internal constructor(
        val packVersion: String,
        val version: Int,
        val events: List<ShieldPackShadowEvent>,
        internal val entries: List<Any>,
    )

    private val entries = mutableListOf<Entry>()
    private val json = Json { explicitNulls = false }

    /** Restore on construction (a missing/corrupt file accumulates nothing). */
    init {
        val file = file
        if (file != null) {
            // Restore is all-or-nothing: any malformed element or missing key clears everything
            // already parsed.
            runCatching {
                val arr = json.parseToJsonElement(file.readText(Charsets.UTF_8)) as JsonArray
                arr.forEach { el ->
                    val o = el as JsonObject
                    fun s(k: String): String = (o.getValue(k) as JsonPrimitive).content
                    val ruleIds = (o.getValue("ruleIds") as JsonArray).map { (it as JsonPrimitive).content }
                    entries += Entry(
                        packVersion = s("packVersion"),
                        version = s("version").toInt(),
                        event = ShieldPackShadowEvent.of(
                            ruleIds = ruleIds,
                            band = s("band"),
                            legacyBand = s("legacyBand"),
                            channel = s("channel"),
                        ),
                    )
                }
            }.onFailure { entries.clear() }
            // A file written under a larger cap is trimmed on load, dropping the oldest first.
            while (entries.size > cap) entries.removeAt(0)
        }
    }

    @Synchronized
    override fun add(packVersion: String, version: Int, event: ShieldPackShadowEvent) {
        entries += Entry(packVersion, version, event)
        // Drops the oldest entries first, so at most cap entries are ever held.
        while (entries.size > cap) entries.removeAt(0)
        persist()
    }

    @Synchronized
    fun size(): Int = entries.size

    /**
     * The next batch to send: the oldest entry's pack-version group, capped at [BATCH]. The queue
     * is shared across pack versions, so a batch is always single-version.
     */
    @Synchronized
    fun nextBatch(): Batch? {
        val head = entries.firstOrNull() ?: return null
        // Matching entries need not be adjacent; later same-version entries are gathered past
        // other groups.
        val slice = entries
            .filter { it.packVersion == head.packVersion && it.version == head.version }
            .take(BATCH)
        return Batch(head.packVersion, head.version, slice.map { it.event }, slice)
    }

    /**
     * Stamp every still-unstamped (`version == 0`) entry of [packVersion] with [version].
     * No-op for a version below 1.
     */
    @Synchronized
    fun relabel(packVersion: String, version: Int) {
        if (version < 1) return
        var changed = false
        for (i in entries.indices) {
            val e = entries[i]
            // Only unstamped entries change; entries already carrying a version keep it.
            if (e.version == 0 && e.packVersion == packVersion) {
                // Updates the object in place, so a batch taken before relabelling still matches
                // these entries in remove.
                e.version = version
                changed = true
            }
        }
        if (changed) persist()
    }

    /** Remove the batch's entries. */
    @Synchronized
    fun remove(batch: Batch) {
        val gone = batch.entries.toSet()
        // Identity match: anything added since nextBatch stays queued.
        entries.removeAll { e -> e in gone }
        persist()
    }

    private fun persist() {
        val f = file ?: return
        // Write failures are swallowed; the in-memory list stays authoritative until the next
        // persist.
        runCatching {
            f.parentFile?.mkdirs()
            val array = JsonArray(
                entries.map { e ->
                    JsonObject(
                        mapOf(
                            "packVersion" to JsonPrimitive(e.packVersion),
                            "version" to JsonPrimitive(e.version),
                            "ruleIds" to JsonArray(e.event.ruleIds.map { JsonPrimitive(it) }),
                            "band" to JsonPrimitive(e.event.band),
                            "legacyBand" to JsonPrimitive(e.event.legacyBand),
                            "channel" to JsonPrimitive(e.event.channel),
                        ),
                    )
                },
            )
            // Write to a temp file first, then swap it in place.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(array.toString(), Charsets.UTF_8)
            if (f.exists()) f.delete()
            tmp.renameTo(f)
        }
    }

    /** Build the upload body for a batch: its pack version, version and events. */
    fun bodyFor(batch: Batch): String {
        // Touches only the batch, not the queue, so it needs no lock.
        val body = ShieldPackShadowBody(batch.packVersion, batch.version, batch.events)
        return json.encodeToString(body)
    }

    companion object {
        const val BATCH = 50
    }
}
