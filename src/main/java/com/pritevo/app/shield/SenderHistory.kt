package com.pritevo.app.shield

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Memory of senders recently analysed, keyed by a hash of channel and normalised sender.
 *
 * [recallHistory] returns the union of the signals recorded for a sender within the window, whether
 * any contributing entry was marked strong, and whether any of them carried a money ask.
 * [escalates] decides whether a set of signals crosses the escalation bar, and
 * [escalatesWithEvidence] adds the strength and money-trail gates on top of it.
 *
 * Kept in memory with a mirror in shared preferences. Entries older than [WINDOW_MS] are pruned and
 * at most [MAX_ENTRIES] are kept. Raw sender values are never stored, only a SHA-256 hash.
 */
object SenderHistory {

    /** What's on the ledger for a sender: its accumulated signals plus the strong and money-ask flags. */
    data class History(val signals: Set<ScamSignal>, val hasStrongEntry: Boolean, val hasMoneyAsk: Boolean)

    private const val PREFS_NAME = "narea_sender_history"
    private const val KEY_ENTRIES = "entries"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private const val WINDOW_MS = 24 * 60 * 60 * 1000L
    private const val MAX_ENTRIES = 500

    @Volatile
    private var loadedFromDisk = false

    private val entries = arrayListOf<Entry>()
    /**
     * Extra fields in stored entries are skipped. Missing strong and moneyAsk fall back to their
     * defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val entrySerializer = ListSerializer(Entry.serializer())

    @Serializable
    data class Entry(
        val senderHash: String,
        val channel: String,
        val signals: Set<String>,
        val at: Long,
        /**
         * True when this entry's own message was marked strong (see [record]). Stored entries
         * without this field default to false.
         */
        val strong: Boolean = false,
        /**
         * True when this entry's own message carried a financial ask (see [record]). Only consulted
         * for known-contact escalation ([escalatesWithEvidence]); stored entries without this field
         * default to false.
         */
        val moneyAsk: Boolean = false,
    )

    /**
     * Union of all signals recorded for this sender within the window. Empty if never seen. [context]
     * is optional: without it only the in-memory ledger is used.
     */
    fun recall(
        sender: String,
        channel: Channel,
        now: Long = System.currentTimeMillis(),
        context: Context? = null,
    ): Set<ScamSignal> = recallHistory(sender, channel, now, context).signals

    /**
     * Full read of the ledger for this sender: union of accumulated signals, whether any of the
     * contributing entries was strong (see [Entry.strong]), and whether any of them carried a
     * financial ask (see [Entry.moneyAsk]).
     */
    fun recallHistory(
        sender: String,
        channel: Channel,
        now: Long = System.currentTimeMillis(),
        context: Context? = null,
    ): History {
        loadIfNeeded(context)
        val key = keyFor(sender, channel)
        synchronized(entries) {
            pruneLocked(now)
            val matches = entries.filter { it.senderHash == key }
            return History(
                signals = toSignalSet(matches.flatMap { it.signals }),
                hasStrongEntry = matches.any { it.strong },
                hasMoneyAsk = matches.any { it.moneyAsk },
            )
        }
    }

    /**
     * Prunes anything outside the window, appends this message's signals to the sender's ledger,
     * drops the oldest entries beyond [MAX_ENTRIES] and persists when [context] is given.
     * [strong] marks a message that was strong on its own (see [Entry.strong]); [moneyAsk] marks a
     * message that carried a financial ask (see [Entry.moneyAsk]).
     */
    fun record(
        sender: String,
        channel: Channel,
        signals: Set<ScamSignal>,
        strong: Boolean = false,
        moneyAsk: Boolean = false,
        now: Long = System.currentTimeMillis(),
        context: Context? = null,
    ) {
        loadIfNeeded(context)
        val key = keyFor(sender, channel)
        synchronized(entries) {
            pruneLocked(now)
            entries.add(
                Entry(
                    senderHash = key,
                    channel = channel.name,
                    signals = signals.map { it.name }.toSet(),
                    at = now,
                    strong = strong,
                    moneyAsk = moneyAsk,
                ),
            )
            // Entries are kept in insertion order, so index 0 is the earliest recorded and the
            // ledger is capped at the newest 500.
            while (entries.size > MAX_ENTRIES) entries.removeAt(0)
            // Persisting inside the lock stops another thread from mutating entries while they are
            // being encoded.
            persist(context)
        }
    }

    /**
     * Whether `union` (typically the current message's signals plus this sender's accumulated
     * history) is enough to escalate:
     *  - Known contact: FINANCIAL_REDIRECTION + ISOLATION_TACTIC.
     *  - Unverified sender: UNVERIFIED_IDENTITY + FINANCIAL_REDIRECTION, or UNVERIFIED_IDENTITY +
     *    ARTIFICIAL_URGENCY + ISOLATION_TACTIC.
     */
    fun escalates(union: Set<ScamSignal>, fromKnownContact: Boolean): Boolean =
        if (fromKnownContact) {
            ScamSignal.FINANCIAL_REDIRECTION in union && ScamSignal.ISOLATION_TACTIC in union
        } else {
            (ScamSignal.UNVERIFIED_IDENTITY in union && ScamSignal.FINANCIAL_REDIRECTION in union) ||
                (ScamSignal.UNVERIFIED_IDENTITY in union &&
                    ScamSignal.ARTIFICIAL_URGENCY in union &&
                    ScamSignal.ISOLATION_TACTIC in union)
        }

    /**
     * [escalates] over [history]'s recorded signals plus [currentSignals], with further gates:
     *  - Either [history] has a strong entry or the current message is strong ([currentStrong]).
     *  - [currentSignals] alone must not already escalate.
     *  - For a known contact only: [history] has a money ask or the current message carries one
     *    ([currentMoneyAsk]).
     */
    fun escalatesWithEvidence(
        history: History,
        currentSignals: Set<ScamSignal>,
        currentStrong: Boolean,
        fromKnownContact: Boolean,
        currentMoneyAsk: Boolean,
    ): Boolean {
        val union = history.signals + currentSignals
        if (!escalates(union, fromKnownContact)) return false
        // The strength gate passes if any single contributing entry or the current message was
        // strong; the signals don't all need to come from strong messages.
        if (!history.hasStrongEntry && !currentStrong) return false
        // Returns false when the current message crosses the bar by itself, so a true result
        // always means the recorded history was needed to escalate.
        if (escalates(currentSignals, fromKnownContact)) return false
        // The money-trail gate applies to known contacts only.
        if (fromKnownContact && !history.hasMoneyAsk && !currentMoneyAsk) return false
        return true
    }

    /** Hashes the parsed sender identity together with channel; never stores the raw value. */
    private fun keyFor(sender: String, channel: Channel): String {
        val normalisedSender =
            (NotificationSenderNames.parse(sender).firstOrNull() ?: sender).lowercase().trim()
        // The channel name is part of the hashed input, so the same sender on two channels keeps
        // separate ledgers.
        val raw = "${channel.name}:$normalisedSender"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, giving a 64-character lowercase hex key.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Stored names that no longer match a ScamSignal constant are dropped instead of failing the
     * whole read.
     */
    private fun toSignalSet(names: List<String>): Set<ScamSignal> =
        names.mapNotNull { name -> runCatching { ScamSignal.valueOf(name) }.getOrNull() }.toSet()

    private fun pruneLocked(now: Long) {
        // Strict comparison keeps an entry that is exactly WINDOW_MS old, and an entry whose
        // timestamp is ahead of now is never pruned.
        entries.removeAll { now - it.at > WINDOW_MS }
    }

    private fun loadIfNeeded(context: Context?) {
        // Double-checked on the @Volatile flag, so calls after the first load skip the lock.
        if (loadedFromDisk || context == null) return
        synchronized(entries) {
            if (loadedFromDisk) return
            // Unreadable or malformed stored JSON is ignored and loadedFromDisk is still set, so a
            // bad mirror is never retried and the in-memory ledger carries on.
            runCatching {
                val raw = prefs(context).getString(KEY_ENTRIES, null)
                if (raw != null) {
                    // When stored data exists, entries recorded before the first call with a
                    // context are replaced rather than merged.
                    entries.clear()
                    entries.addAll(json.decodeFromString(entrySerializer, raw))
                }
            }
            loadedFromDisk = true
        }
    }

    private fun persist(context: Context?) {
        if (context == null) return
        runCatching {
            // Encoding happens here on the calling thread; apply() only defers the disk write.
            // Write failures are swallowed.
            prefs(context).edit()
                .putString(KEY_ENTRIES, json.encodeToString(entrySerializer, entries))
                .apply()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Test-only: drop all in-memory state so the next call with a context reloads from disk. */
    internal fun clearForTest() {
        synchronized(entries) {
            entries.clear()
            loadedFromDisk = false
        }
    }
}
