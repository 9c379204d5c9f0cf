package com.pritevo.app.memory

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Derives birthday-date memories from the knowledge sources Narea already
 * has: calendar entries and commitments.
 *
 * - Gone sources are un-saved via forgetItem, not silently deleted.
 * - Sources listed in the store's tombstone set are never re-created.
 *
 * Hard gate: consent on AND calendar permission granted. Both are
 * re-checked at run start because either can be revoked.
 */
object BirthdaySync {

    /**
     * Core reconciliation: what a run does with whatever was read.
     * Empty input never un-saves anything.
     */
    suspend fun run(store: MemoryStore, birthdays: List<CalendarBirthday>) {
        // An empty read is returned early because every existing row would otherwise be missing
        // from wantedByKey and be forgotten.
        if (birthdays.isEmpty()) {
            val kept = store.activeSourceRows().size
            if (kept > 0) Log.i("BirthdaySync", "empty calendar read, kept $kept rows")
            return
        }

        // Sources the user explicitly un-saved are never re-created.
        val wanted = CalendarBirthdays.dedupe(birthdays)
            .filter { it.sourceKey !in store.sourceTombstones }

        // Desired state keyed by source.
        val wantedByKey = wanted.associateBy { it.sourceKey }
        // Rows sharing a source key collapse to the last one, so earlier duplicates are neither
        // forgotten nor updated here.
        val existingByKey = store.activeSourceRows().associateBy { sourceKeyOf(it) }

        // Gone sources are forgotten by the system actor, with a reason.
        for ((key, row) in existingByKey) {
            // A tombstoned source was filtered out of wanted, so any active row still carrying it
            // is forgotten too.
            if (key !in wantedByKey) {
                store.forgetItem(row.id, "verwijderd: agenda", Actor.SYSTEM)
            }
        }

        for (b in wanted) {
            val existing = existingByKey[b.sourceKey]
            when {
                existing == null -> store.storeSourceBirthday(b.name, b.monthDay, b.sourceKey)
                // Rows whose name and month-day already match are left untouched, so a repeat run
                // writes nothing.
                existing.subject != b.name || existing.recurringMonthDay != b.monthDay ->
                    store.updateSourceBirthday(existing, b.name, b.monthDay)
            }
        }
    }

    /**
     * The gated entry point: re-checks revocable gates before touching the
     * calendar. [read] supplies the birthdays.
     */
    suspend fun runIfAllowed(
        store: MemoryStore,
        consent: MemoryConsent.Choice,
        calendarGranted: Boolean,
        read: suspend () -> List<CalendarBirthday>,
    ) {
        // Checked before read() so a revoked gate never touches the calendar provider.
        if (!MemoryConsent.shownAsOn(consent) || !calendarGranted) return
        val birthdays = try {
            read()
        } catch (e: CancellationException) {
            throw e // never swallow structured-concurrency cancellation
        } catch (e: Exception) {
            Log.w("BirthdaySync", "calendar read failed: ${e.javaClass.simpleName}")
            return
        }
        run(store, birthdays)
    }

    // The first agenda ("cal:") or commitment ("commit:") tag identifies the
    // row's source.
    internal fun sourceKeyOf(row: CanonicalMemory): String? =
        row.tags.firstOrNull { it.startsWith("cal:") || it.startsWith("commit:") }

    internal fun isSourceRow(row: CanonicalMemory) = row.type == MemoryType.LONG_TERM_DATE &&
        row.predicate == "verjaardag" && sourceKeyOf(row) != null

    // One on-device sync at a time across triggers.
    private val deviceMutex = Mutex()

    /**
     * On-device wrapper: opens the DB, gates on consent + calendar permission.
     * Failures other than cancellation are swallowed.
     */
    suspend fun runOnDevice(context: Context) {
        deviceMutex.withLock {
            // runCatching also catches CancellationException, which is rethrown below so
            // cancellation still propagates.
            runCatching {
                val appContext = context.applicationContext
                val dbOnly = NareaDatabase.get(appContext)
                val store = MemoryStore(
                    dbOnly.canonicalMemoryDao(), dbOnly.memoryCandidateDao(),
                    dbOnly.personDao(), dbOnly.memoryAuditDao(),
                    hostName = { Profile.name(appContext) },
                    syncStateDao = dbOnly.onlineSyncStateDao(),
                )
                // One pass over both sources: agenda events and commitments.
                runIfAllowed(
                    store = store,
                    consent = MemoryConsent.current(),
                    calendarGranted = CalendarSync.isGranted(appContext),
                ) {
                    val db = dbOnly
                    CalendarBirthdays.read(appContext) +
                        CalendarBirthdays.fromCommitments(db.commitmentDao().appointmentsNotCancelled())
                }
            }.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        }
    }

    // Minimum time between two app-open launches.
    private const val DEBOUNCE_MS = 10 * 60_000L
    /**
     * Starting at 0 lets the first call launch; DEBOUNCE_MS is 10 × 60,000 = 600,000 ms, ten
     * minutes.
     */
    private val lastLaunch = AtomicLong(0)

    /**
     * Call from a foreground entry point. Debounced: at most one launch per
     * [DEBOUNCE_MS], so repeated resumes do not hammer the calendar provider.
     */
    fun launchOnAppOpen(context: Context) {
        val now = System.currentTimeMillis()
        val last = lastLaunch.get()
        // If the clock moves backwards the difference is negative, so launches are skipped until
        // it passes last again.
        if (now - last < DEBOUNCE_MS) return
        // When two callers read the same last, only the one whose compareAndSet succeeds launches.
        if (!lastLaunch.compareAndSet(last, now)) return
        CoroutineScope(Dispatchers.IO)
            .launch { runOnDevice(context) }
    }
}
