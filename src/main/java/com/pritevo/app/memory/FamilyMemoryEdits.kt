package com.pritevo.app.memory

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.FamilyMemoryEditDto
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.ResolveMemoryEditBody
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Memory edits made on a family phone (add a fact, a relation or a date; delete a memory) and
 * how they reach the host's own store: each pending edit is applied through [MemoryStore] and
 * reported back to the server as applied or not.
 */
object FamilyMemoryEdits {

    private const val TAG = "FamilyMemoryEdits"

    private val SPOKEN_DAY_MONTH = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("nl"))

    // Push, worker and app start may all ask at once; one pass at a time.
    private val mutex = Mutex()

    /** A stored "MM-DD" as it is said: "05-03" gives "3 mei"; a malformed key comes back as is. */
    fun spokenDate(monthDay: String): String {
        val md = MemoryDates.parseMonthDay(monthDay) ?: return monthDay
        // Rendered in a leap year so 02-29 stays a valid date.
        return md.atYear(2024).format(SPOKEN_DAY_MONTH)
    }

    /**
     * Fetches the household's pending edits, applies each one and resolves it on the server.
     * Never throws (cancellation aside): without a household or device token, or when the server
     * cannot be reached, nothing happens. An edit whose apply fails stays pending for a later pass.
     */
    suspend fun sync(context: Context) {
        mutex.withLock {
            try {
                val appContext = context.applicationContext
                val hid = HouseholdSession.householdId(appContext) ?: return
                val token = HouseholdSession.deviceToken(appContext) ?: return
                val api = NareaApi().apply { deviceToken = token }
                val edits = api.pendingMemoryEdits(hid).edits
                if (edits.isEmpty()) return
                val db = NareaDatabase.get(appContext)
                val store = MemoryStore(
                    db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(), db.memoryAuditDao(),
                    hostName = { Profile.name(appContext) },
                    syncStateDao = db.onlineSyncStateDao(),
                )
                for (edit in edits) {
                    val outcome = runCatching { apply(edit, store, db.canonicalMemoryDao()) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull() ?: continue
                    runCatching { api.resolveMemoryEdit(hid, edit.id, outcome) }
                        .onFailure { if (it is CancellationException) throw it }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "sync failed: ${e.javaClass.simpleName}")
            }
        }
    }

    private suspend fun apply(
        edit: FamilyMemoryEditDto,
        store: MemoryStore,
        canonicalDao: CanonicalMemoryDao,
    ): ResolveMemoryEditBody {
        if (edit.action == "delete") {
            val id = edit.targetMemoryId ?: return ResolveMemoryEditBody(false, reason = "no_target")
            val row = canonicalDao.findById(id)
            if (row == null || row.status != CanonicalStatus.ACTIVE) {
                return ResolveMemoryEditBody(false, reason = "not_found")
            }
            // Tombstoned, so a calendar birthday the family removed is not read back in.
            store.forgetItem(id, "verwijderd: familie", Actor.SYSTEM, tombstone = true)
            return ResolveMemoryEditBody(true, resultMemoryId = id)
        }
        if (edit.action != "add") return ResolveMemoryEditBody(false, reason = "unsupported_action")
        val input = inputFor(edit) ?: return ResolveMemoryEditBody(false, reason = "incomplete")
        return when (val result = store.storeFromFamily(input)) {
            is IngestResult.StoredSilently -> ResolveMemoryEditBody(true, resultMemoryId = result.memory.id)
            is IngestResult.Rejected -> ResolveMemoryEditBody(false, reason = result.reason)
            is IngestResult.ContradictionNeedsConfirmation -> ResolveMemoryEditBody(false, reason = "contradiction")
            else -> ResolveMemoryEditBody(false, reason = "not_stored")
        }
    }

    /** The store input for an added item, or null when the edit lacks what its kind needs. */
    private fun inputFor(edit: FamilyMemoryEditDto): MemoryCandidateInput? {
        val ref = "family_edit_${edit.id}"
        val text = edit.text?.trim()?.takeIf { it.isNotEmpty() }
        return when (edit.memoryType) {
            MemoryType.RELATIONSHIP.name -> {
                val name = edit.personName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val relation = edit.relation?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
                familyInput(ref, MemoryType.RELATIONSHIP, name, "family_relation", relation,
                    "$name is je $relation.", Sensitivity.PERSONAL)
                    .copy(relationCategoryHint = RelationWords.categoryFor(relation))
            }
            MemoryType.LONG_TERM_DATE.name -> {
                val monthDay = edit.monthDay?.takeIf { MemoryDates.parseMonthDay(it) != null } ?: return null
                familyInput(ref, MemoryType.LONG_TERM_DATE, "host", "belangrijke_datum", text ?: return null,
                    "$text (${spokenDate(monthDay)})", Sensitivity.NORMAL)
                    .copy(recurringMonthDay = monthDay)
            }
            MemoryType.PREFERENCE.name, MemoryType.EPISODIC.name ->
                familyInput(ref, MemoryType.valueOf(edit.memoryType), "host", "familie_notitie",
                    text ?: return null, text, Sensitivity.NORMAL)
            else -> null
        }
    }

    private fun familyInput(
        ref: String,
        type: MemoryType,
        subject: String,
        predicate: String,
        objectValue: String,
        sourceText: String,
        sensitivity: Sensitivity,
    ) = MemoryCandidateInput(
        conversationRef = ref,
        type = type,
        subject = subject,
        predicate = predicate,
        objectValue = objectValue,
        sourceText = sourceText,
        captureMethod = CaptureMethod.FAMILY_JOURNAL,
        confidence = 1.0,
        sensitivity = sensitivity,
        stability = Stability.LIKELY_STABLE,
        futureUtility = 0.8,
        isCorrection = false,
    )
}
