package com.pritevo.app.family.memory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.net.AddMemoryBody
import com.pritevo.app.family.net.ApiHttpException
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.net.MemoryOverviewItem
import com.pritevo.app.family.net.PendingMemoryAdd
import com.pritevo.app.memory.MemoryDates
import com.pritevo.app.memory.MemoryPhrasing
import com.pritevo.app.memory.MemorySection
import com.pritevo.app.memory.MemorySections
import com.pritevo.app.memory.MemoryType
import com.pritevo.app.memory.RelationCategory
import com.pritevo.app.memory.RelationWords
import com.pritevo.app.memory.Stability
import com.pritevo.app.memory.relationDisplay
import com.pritevo.app.memory.retentionAnchor
import kotlinx.coroutines.launch

/**
 * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/** "Family fact" category value. */
private const val FAMILY_FACT = "familie_feit"

/** The display line for a catalogue item; falls back to the summary when subject or object is missing. */
fun relationLine(item: MemoryItem, format: String): String =
    if (item.subject != null && item.objectValue != null) {
        relationDisplay(item.subject, item.objectValue, format)
    } else {
        item.summary
    }

/** Holds the household memory: reads it, adds a few structured kinds, deletes.
 *  Errors are expressed as a string resource id and resolved by the screen. */
class FamilyMemoryViewModel(
    private val householdId: String,
    private val api: FamilyApi,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    var state by mutableStateOf(FamilyMemoryState())
        private set
    var loading by mutableStateOf(false)
        private set
    /** null = no error, else a string resource id for the screen to resolve. */
    var error by mutableStateOf<Int?>(null)
        private set
    var busy by mutableStateOf(false) // true while an add/delete is in flight
        private set

    fun load() { viewModelScope.launch { loadSuspend() } }

    internal suspend fun loadSuspend() {
        // On failure the previous state stays on screen; only the error changes.
        loading = true; error = null
        runCatching { api.memoryOverview(householdId) }
            .onSuccess { res ->
                state = buildState(res.items, res.hiddenCount, res.pending, res.healthHidden)
            }
            .onFailure { error = R.string.memory_familyapp_load_error }
        loading = false
    }

    /** The displayed section of an item: server-given when present, else derived client-side. */
    private fun sectionOf(i: MemoryOverviewItem): MemorySection =
        i.section?.let { s -> MemorySection.entries.firstOrNull { it.name == s } }
            ?: MemorySections.sectionOf(
                runCatching { MemoryType.valueOf(i.type) }.getOrDefault(MemoryType.EPISODIC),
                i.predicate ?: "", Stability.LIKELY_STABLE,
            )

    /** A short-term line older than its 4-week retention is dropped here (never displayed). */
    private fun expired(i: MemoryOverviewItem, now: Long): Boolean {
        // An unparsable event date counts as absent; a valid one is taken at start of day in
        // MemoryDates.zone.
        val event = i.eventDate?.let { runCatching { java.time.LocalDate.parse(it).atStartOfDay(MemoryDates.zone).toInstant().toEpochMilli() }.getOrNull() }
        // savedAt wins over updatedAt; a blank or unparsable updatedAt counts as no save time.
        val saved = i.savedAt ?: i.updatedAt?.takeIf { it.isNotBlank() }?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
        // The anchor uses retentionAnchor when a save time exists, else the event date; an item
        // with neither never expires.
        val anchor = saved?.let { retentionAnchor(it, event) } ?: event ?: return false
        // Whole days by integer division, so an item expires only after 29 full days: 28 days and
        // 23 hours gives 28 and it stays.
        return (now - anchor) / 86_400_000L > 28L
    }

    private fun buildState(
        items: List<MemoryOverviewItem>,
        hiddenCount: Int,
        pending: List<PendingMemoryAdd>,
        healthHidden: Int = 0,
    ): FamilyMemoryState {
        // One clock reading per build keeps expiry and date distances consistent.
        val now = clock(); val today = MemoryDates.today(now)
        // Shared by every section in one build, so the first line that claims a section and folded
        // text wins and later duplicates are dropped.
        val seen = HashSet<String>()

        fun text(i: MemoryOverviewItem): String? {
            // A blank displayText falls back to summary; if both are blank the item is not shown.
            val t = i.displayText?.trim()?.ifEmpty { null } ?: i.summary.trim().ifEmpty { return null }
            // The key includes the section, so equal text in two sections is shown in both.
            val key = "${sectionOf(i).name}|${MemoryPhrasing.foldKey(t)}"
            return if (seen.add(key)) t else null
        }
        fun item(i: MemoryOverviewItem, line: String, category: RelationCategory = RelationCategory.OVERIG, savedDate: String? = null, monthDay: String? = null) =
            MemoryItem(i.subject, i.objectValue, line, id = i.id,
                addedBy = i.addedBy,
                category = category, savedAtText = savedDate, dayMonthText = monthDay,
                // Family-entered: it has an owner, or its predicate marks it as entered by the family.
                fromFamily = i.addedBy != null || MemoryPhrasing.isFamilyEntered(i.predicate ?: ""))

        // An unknown server section name falls back to the derived section, and an unknown type
        // counts as EPISODIC.
        val byGroup = items.groupBy(::sectionOf)

        // 1. Short-term: newest first, within retention.
        val shortTerm = byGroup[MemorySection.SHORT].orEmpty()
            .filterNot { expired(it, now) }
            .sortedByDescending { it.savedAt ?: Long.MIN_VALUE }
            .mapNotNull { i -> text(i)?.let { item(i, it, savedDate = i.savedAt?.let(MemoryDates::formatDayMonth)) } }

        // 2. Relations (without familie_feit), alphabetical by person.
        val rels = byGroup[MemorySection.RELATIONS].orEmpty()
        // `familie_feit` rows sit in the Relations section but are kept apart as family facts.
        val relations = rels.filter { it.predicate != "familie_feit" }
            .mapNotNull { i -> text(i)?.let { item(i, it, category = RelationWords.categoryFor(i.objectValue ?: "")) } }
            .sortedBy { (it.subject ?: "").lowercase() }
        // Family facts keep server order and are not sorted.
        val familieFeits = rels.filter { it.predicate == "familie_feit" }
            .mapNotNull { i -> text(i)?.let { item(i, it) } }

        // 3. Dates, soonest next occurrence first.
        val dates = byGroup[MemorySection.DATES].orEmpty()
            .mapNotNull { i -> text(i)?.let { t -> val md = i.monthDay?.let(MemoryDates::parseMonthDay); item(i, t, monthDay = md?.let(MemoryDates::formatMonthDay)) to md } }
            .sortedBy { (_, md) -> md?.let { MemoryDates.daysUntilNext(it, today) } ?: Int.MAX_VALUE }
            .map { it.first }

        // 4. About.
        val about = byGroup[MemorySection.ABOUT].orEmpty()
            .mapNotNull { i -> text(i)?.let { item(i, it) } }

        return FamilyMemoryState(shortTerm, relations, familieFeits, dates, about, hiddenCount, pending, healthHidden)
    }

    /** Add one structured kind. Returns null on success (list refreshed), else a string resource id. */
    suspend fun add(kind: AddKind, text: String, name: String, relation: String, day: Int?, month: Int?): Int? {
        val body = when (kind) {
            AddKind.RELATION -> {
                if (name.isBlank() || relation.isBlank()) return R.string.memory_familyapp_add_missing
                AddMemoryBody(kind.wireType, personName = name.trim(), relation = relation.trim().lowercase())
            }
            AddKind.DATE -> {
                if (text.isBlank() || day == null || month == null || day !in 1..31 || month !in 1..12)
                    return R.string.memory_familyapp_add_missing
                // Month comes first, e.g. month 3, day 7 gives "03-07".
                AddMemoryBody(kind.wireType, text = text.trim(), monthDay = "%02d-%02d".format(month, day))
            }
            else -> {
                if (text.isBlank()) return R.string.memory_familyapp_add_missing
                AddMemoryBody(kind.wireType, text = text.trim())
            }
        }
        busy = true
        val ok = runCatching { api.addMemory(householdId, body) }
        // Cleared before the error check, so a failed call also ends busy.
        busy = false
        ok.exceptionOrNull()?.let {
            // A 400 gets its own message instead of the generic failure.
            return if ((it as? ApiHttpException)?.code == 400) R.string.memory_familyapp_add_refused
            else R.string.memory_familyapp_action_failed
        }
        // Success is reported even if the reload fails; that failure shows through error instead.
        loadSuspend(); return null
    }

    /** Delete by id. Returns null on success (list refreshed), else a string resource id. */
    suspend fun delete(memoryId: String): Int? {
        busy = true
        val ok = runCatching { api.deleteMemory(householdId, memoryId) }
        busy = false
        // Every delete failure, 400 included, gives the generic message.
        ok.exceptionOrNull()?.let { return R.string.memory_familyapp_action_failed }
        loadSuspend(); return null
    }
}
