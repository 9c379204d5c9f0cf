/*
 * Keeps the state of a grocery dialog in Compose state, stores the grocery list in the local
 * database through the grocery DAO, and sends the active list to a household member through the
 * network API. load reads the active list, its items and every archived list with its items. Each
 * edit writes through the DAO and then reloads the items of the active list, so the UI state
 * follows the database. The companion object turns spoken Dutch text into structured items:
 * parseGroceryItems rejects utterances that are not add requests, strips phrasing, splits the rest
 * into parts and drops parts that end in non-product words, and parseQuantityFromPhrase pulls a
 * leading quantity and unit from each part. A shared-preferences flag makes sure the first-open
 * spoken hint is given only once.
 */
package com.pritevo.app.grocery

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.CircleMemberDto
import com.pritevo.app.net.NareaApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every public action either changes Compose state directly or launches in viewModelScope, so
 * running work is cancelled with the view model; addItemsFromText is the exception and must be
 * called from a coroutine.
 */
class GroceryViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app
    private val db = NareaDatabase.get(app)
    private val dao = db.groceryDao()
    /**
     * Passes the API a lambda that reads the device token from the household session, rather than
     * a token value taken once at construction.
     */
    private val api = NareaApi { HouseholdSession.deviceToken(app) }
    /**
     * In the code here this store holds only the first-open hint flag.
     */
    private val prefs = app.getSharedPreferences("narea_grocery", Context.MODE_PRIVATE)

    /**
     * Null when the database has no active list, and set back to null after the list is deleted or
     * archived until load reads it again.
     */
    var activeList by mutableStateOf<GroceryList?>(null)
        private set
    /**
     * Always the items of activeList as last read from the DAO; empty when there is no active
     * list.
     */
    var items    by mutableStateOf<List<GroceryItem>>(emptyList())
        private set

    var showGroceryDialog by mutableStateOf(false)
        private set
    var showDeleteConfirm by mutableStateOf(false)
        private set
    var showSentConfirm   by mutableStateOf(false)
        private set
    /**
     * Moves from Idle to Sending to Sent or Failed inside sendToMember; dismissSendState and
     * closeGroceryDialog put it back to Idle.
     */
    var sendState         by mutableStateOf<SendState>(SendState.Idle)
        private set
    var showFamilyPicker   by mutableStateOf(false)
        private set
    var familyMembers      by mutableStateOf<List<CircleMemberDto>>(emptyList())
        private set
    var statusMessage      by mutableStateOf<String?>(null)
        private set

    /** Item count of the active list, kept up to date from the database. */
    val liveItemCount: StateFlow<Int> = dao.activeItemCountFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── First-open TTS hint ───────────────────────────────────────────────

    /**
     * Non-null when the first-open hint should be spoken once.
     * Cleared by [onFirstOpenTtsDone].
     */
    var firstOpenTtsText by mutableStateOf<String?>(null)
        private set

    fun onFirstOpenTtsDone() { firstOpenTtsText = null }

    // ── History ───────────────────────────────────────────────────────────

    var archivedLists by mutableStateOf<List<GroceryList>>(emptyList())
        private set
    /**
     * Keyed by archived list id, and filled in load with one getItems call per archived list.
     */
    var archivedItems by mutableStateOf<Map<Int, List<GroceryItem>>>(emptyMap())
        private set

    // ── State helpers ─────────────────────────────────────────────────────

    sealed interface SendState {
        data object Idle : SendState
        data class Sending(val memberName: String) : SendState
        data class Sent(val memberName: String) : SendState
        /**
         * Unlike Sending and Sent, this state also carries the member id, so the failed target can
         * be identified later.
         */
        data class Failed(val memberId: String, val memberName: String) : SendState
    }

    fun dismissSendState()    { sendState = SendState.Idle }
    fun dismissDeleteConfirm() { showDeleteConfirm = false }
    fun dismissSentConfirm()   { showSentConfirm = false }
    fun dismissFamilyPicker()  { showFamilyPicker = false }

    // ── Load ──────────────────────────────────────────────────────────────

    fun load() {
        // The DAO reads run inside a coroutine, so the state fields keep their old values until
        // each suspend call returns.
        viewModelScope.launch {
            activeList = dao.getActiveList()
            // With no active list the items are cleared, so items from a list that was deleted or
            // archived do not stay on screen.
            items = activeList?.let { dao.getItems(it.id) } ?: emptyList()

            val archived = dao.getArchivedLists()
            archivedLists = archived
            archivedItems = archived.associate { list ->
                list.id to dao.getItems(list.id)
            }
        }
    }

    fun openGroceryDialog() {
        // load runs asynchronously, so the dialog becomes visible before the list data arrives.
        load()
        // Speak the first-open hint only once
        if (!prefs.getBoolean(PREF_FIRST_OPEN_DONE, false)) {
            firstOpenTtsText = ctx.getString(R.string.grocery_first_open_tts)
            // The flag is saved as soon as the hint text is set, not when speaking ends, so the
            // hint is not offered again even if onFirstOpenTtsDone is never called.
            prefs.edit().putBoolean(PREF_FIRST_OPEN_DONE, true).apply()
        }
        showGroceryDialog = true
    }

    /**
     * Clears every transient flag, the send state, the status text and the pending hint;
     * activeList and items are left alone because the next openGroceryDialog reloads them anyway.
     */
    fun closeGroceryDialog() {
        showGroceryDialog = false
        showDeleteConfirm = false
        showSentConfirm   = false
        showFamilyPicker  = false
        sendState         = SendState.Idle
        statusMessage     = null
        firstOpenTtsText  = null
    }

    // ── Add items ─────────────────────────────────────────────────────────

    private suspend fun ensureActiveList(): GroceryList {
        // Reuses the stored active list when one exists; otherwise it inserts a new list named
        // with the grocery title string.
        val existing = dao.getActiveList()
        if (existing != null) return existing
        val list  = GroceryList(name = ctx.getString(R.string.grocery_title))
        val newId = dao.insertList(list).toInt()
        // The list built above has no database id yet, so the id returned by insertList, converted
        // to Int, is copied in to give callers a usable list.id.
        return list.copy(id = newId)
    }

    /**
     * This function suspends instead of launching, so the caller receives the GroceryAddResult and
     * can react to which items were added.
     */
    suspend fun addItemsFromText(text: String): GroceryAddResult {
        // parseGroceryItems returns emptyList() for questions, removals, etc.
        val structured = parseGroceryItems(text)
        // Nothing recognisable as an item means no list is created, so a rejected utterance leaves
        // the database unchanged.
        if (structured.isEmpty())
            return GroceryAddResult(emptyList(), emptyList())
        val list   = ensureActiveList()
        activeList = list
        val result = dao.addGroceryItems(list.id, structured)
        // When the DAO added nothing, the items are not reloaded because the list content did not
        // change.
        if (result.isEmpty) return result
        items = dao.getItems(list.id)
        return result
    }

    // ── Edit quantity ─────────────────────────────────────────────────────

    fun setQuantity(itemId: Int, quantity: String) {
        viewModelScope.launch {
            dao.updateQuantity(itemId, quantity)
            // The items are reloaded only when an active list is known; the quantity update itself
            // runs either way.
            activeList?.let { items = dao.getItems(it.id) }
        }
    }

    // ── Add / remove ──────────────────────────────────────────────────────

    fun addItem(name: String, quantity: String = "") {
        viewModelScope.launch {
            val list   = ensureActiveList()
            activeList = list
            // The label joins the quantity and the name and then trims them: quantity "" with name
            // "melk" gives "melk"; "2" gives "2 melk" with quantity 2.0; a word such as "twee" is
            // not numeric, so the quantity falls back to 1.0 while the label stays "twee melk".
            dao.addGroceryItems(list.id, listOf(StructuredGroceryItem(
                itemLabel   = "$quantity $name".trim(),
                productName = name.trim(),
                quantity    = quantity.toDoubleOrNull() ?: 1.0,
                unit        = null
            )))
            items = dao.getItems(list.id)
        }
    }

    fun removeItem(itemId: Int) {
        viewModelScope.launch {
            dao.deleteItem(itemId)
            activeList?.let { items = dao.getItems(it.id) }
        }
    }

    /**
     * Only opens the confirmation; the list is removed in confirmDeleteList.
     */
    fun requestDeleteList() { showDeleteConfirm = true }

    fun confirmDeleteList() {
        viewModelScope.launch {
            // With no active list nothing is deleted and the confirm flag is left as it is.
            val list = activeList ?: return@launch
            dao.deleteList(list.id)
            activeList       = null
            items            = emptyList()
            showDeleteConfirm = false
            statusMessage     = ctx.getString(R.string.grocery_deleted)
            // Calls load again so archivedLists and archivedItems also reflect the deletion.
            load()
        }
    }

    // ── Send to family ────────────────────────────────────────────────────

    fun requestSendToFamily() {
        viewModelScope.launch {
            // Without a household id there is no one to send to, so the user only gets the
            // not-connected message.
            val householdId = HouseholdSession.householdId(ctx)
            if (householdId == null) {
                statusMessage = ctx.getString(R.string.grocery_not_connected)
                return@launch
            }
            val result = runCatching { api.circle(householdId) }
            result.onSuccess { circle ->
                familyMembers = circle.members.filter { it.role != "parent" }
                if (familyMembers.isEmpty())
                    statusMessage = ctx.getString(R.string.grocery_no_family_add)
                else
                    showFamilyPicker = true
            }
            result.onFailure { e ->
                Log.e("GroceryVM", "Failed to load family members: ${e.message}", e)
                statusMessage = ctx.getString(R.string.grocery_load_failed)
            }
        }
    }

    fun sendToMember(memberId: String, memberName: String) {
        viewModelScope.launch {
            // If there is no active list or no household id, the function returns before closing
            // the picker or changing sendState.
            val list        = activeList ?: return@launch
            val householdId = HouseholdSession.householdId(ctx) ?: return@launch
            showFamilyPicker   = false
            sendState          = SendState.Sending(memberName)

            // Together with the check below, this keeps the Sending state on screen for at least
            // 1600 ms. A call that takes 400 ms waits a further 1200 ms; a call that takes 2000 ms
            // waits nothing.
            val t0           = System.currentTimeMillis()
            // The items are read again from the DAO, not taken from the items state, so the items
            // sent are the ones stored for this list id at send time.
            val currentItems = dao.getItems(list.id)
            val success      = runCatching {
                // Each item is sent as its display label; any exception from the call counts as
                // failure.
                api.sendGroceryList(householdId, memberId, currentItems.map { it.displayLabel() })
            }.isSuccess
            val elapsed    = System.currentTimeMillis() - t0
            if (elapsed < 1600) delay(1600 - elapsed)

            if (success) {
                dao.markSent(list.id, memberId)
                // After the DAO marks the list as sent, the in-memory list is updated with copy
                // instead of being reloaded, so the sent fields show at once.
                activeList    = list.copy(sentToFamily = true, sentToMemberId = memberId, sentAt = System.currentTimeMillis())
                sendState     = SendState.Sent(memberName)
                statusMessage = ctx.getString(R.string.grocery_sent_to, memberName)
            } else {
                // On failure the list is not marked as sent and no status message is set; only
                // sendState reports the error.
                sendState = SendState.Failed(memberId, memberName)
            }
        }
    }

    // ── History ───────────────────────────────────────────────────────────

    fun archiveCurrentList() {
        viewModelScope.launch {
            val list = activeList ?: return@launch
            // Archiving keeps the list and moves it into history, whereas confirmDeleteList
            // deletes it; both show the grocery_deleted message.
            dao.archiveList(list.id)
            activeList    = null
            items         = emptyList()
            statusMessage = ctx.getString(R.string.grocery_deleted)
            // Reloads so the newly archived list and its items appear in archivedLists and
            // archivedItems.
            load()
        }
    }

    // ── Status ────────────────────────────────────────────────────────────

    fun clearStatus() { statusMessage = null }

    // ── Voice parsing ─────────────────────────────────────────────────────

    companion object {
        /**
         * Preference key for the flag that openGroceryDialog reads and writes.
         */
        private const val PREF_FIRST_OPEN_DONE = "grocery_first_open_tts_done"

        // ── Non-product words that must never become grocery items ────────
        // Any added item whose FINAL word is in this set is rejected.
        private val NON_PRODUCT_WORDS = setOf(
            "", "haar", "", "", "", "", "", "", "",
            "", "",
            "onze",
            "", "", "deze", "", "", "", "hier", "daar", "iets", "niets",
            // Taken / done / sold patterns
            "genomen", "nemen", "neem", "", "gedaan", "doen", "doet",
            "gehaald", "gekocht", "besteld", "bezorgd",
            "worden", "wordt", "werd", "",
            "", "",
            "geven", "geef", "geeft", "gegeven", "komen", "",
            "gekomen", "gaan", "gaat", "gegaan", "zeggen", "",
            "gezegd", "vragen", "", "", "bellen", "",
            "belt", "gebeld", "herinner", "herinneren",
            "eten", "drinken", "gegeten", "gedronken",
            "maken", "", "gemaakt", "kijken", "", "gekeken",
            "weten", "weet", "geweten",
            "denken", "denkt", "zien", "ziet", "gezien",
            "staan", "staat", "gestaan", "liggen", "ligt",
            // Time / aspect words
            "vandaag", "morgen", "gisteren", "straks", "vanavond",
            "vanmiddag", "vanmorgen", "net", "eentje", "later", "eerder",
            "altijd", "nooit", "soms", "", "wanneer", "waar",
            "", "welke", "welk", "", "waarom",
            // Negations
            "", "niet", "geen", "nooit", "niks", "", "", "", "", "even"
        )

        // ── Dutch number-words (spoken quantities) ───────────────────────
        private val DUTCH_NUMBERS = mapOf(
            "" to 0.0, "" to 1.0, "twee" to 2.0, "drie" to 3.0,
            "vier" to 4.0, "" to 5.0, "" to 6.0, "zeven" to 7.0,
            "acht" to 8.0, "negen" to 9.0, "tien" to 10.0,
            "" to 11.0, "" to 12.0, "dertien" to 13.0,
            "veertien" to 14.0, "vijftien" to 15.0, "twintig" to 20.0,
            "dertig" to 30.0, "veertig" to 40.0, "vijftig" to 50.0,
            "honderd" to 100.0, "" to 12.0,
            "" to 12.0, "anderhalve" to 1.5, "anderhalf" to 1.5
        )

        // ── Unit words — words that signal quantity for the item ──────────
        private val UNIT_WORDS = setOf(
            "pakken", "", "flessen", "fles", "blikken", "blik",
            "dozen", "doos", "zakken", "", "stuks", "stuk",
            "liter", "kilo", "gram", "", "", "bosje", "",
            "potten", "beker", "bekers", "", "rollen",
            "plak", "plakken", "snee", "sneetjes", "tros", "trossen"
        )

        // ── Modifier words — adjectives/qualifiers that are part of the item ─
        // These must NOT be treated as separate shopping items by smartSplit.
        private val MODIFIER_WORDS = setOf(
            "rode", "groene", "gele", "witte", "zwarte", "blauwe", "bruine",
            "verse", "grote", "kleine", "dikke", "dunne", "halve", "hele",
            "biologische", "parmezaanse", "italiaanse", "hollandse",
            "magere", "volle", "halfvolle", "geraspte", "gesneden"
        )

        /**
         * Returns false if [lower] is clearly NOT a request to ADD something to
         * the grocery list.
         *
         * Catches: questions, "bel me", "lees de lijst voor", "zoek een recept",
         * "herinner me", "wanneer moet ik", "wat moet ik", etc.
         */
        internal fun looksLikeAddRequest(lower: String): Boolean {
            // Question openers that are NOT polite requests
            val startsWithQuestion = Regex("""^\s*(wanneer|waar|hoe|hoeveel|welke|welk|wie|waarom|wat|is|zijn|was|waren|mag|moet ik nog)\b""").containsMatchIn(lower)
            val isPoliteRequest    = Regex("""""").containsMatchIn(lower)
            // A question opener on its own rejects the utterance only when the second pattern does
            // not also match.
            if (startsWithQuestion && !isPoliteRequest) return false

            // Known non-grocery action openers
            val startsWithOtherAction = Regex("""^\s*(bel|herinner|open|zoek|lees|stuur|speel|zet de|maak|toon|laat)\b""").containsMatchIn(lower)
            // For example "zoek een recept" starts with "zoek" and is rejected here, before any
            // grocery keyword is checked.
            if (startsWithOtherAction) return false

            // Already-done sentences: "heb net boodschappen gedaan", "heb boodschappen gedaan"
            val alreadyDone = Regex("""\b(heb|hebben|heeft)\s+(net\s+|al\s+|gisteren\s+|vandaag\s+|zojuist\s+)*(boodschappen\s+)?(gedaan|gehaald|gekocht|besteld)\b""").containsMatchIn(lower)
            // Trace for "heb net boodschappen gedaan": "heb", then the optional "net ", then the
            // optional "boodschappen ", then "gedaan" all match, so the function returns false.
            if (alreadyDone) return false

            // Not-needed sentences: "hebben geen boodschappen nodig", "hoeft niet", "nog niet"
            val notNeeded = Regex("""\b(geen|niet)\s+(\w+\s+){0,2}?(boodschappen|nodig|hoeft|hoeven)\b|\bhoeft\s+niet\b|\bnog\s+niet\b|\bniet\s+(gegeten|gedronken|gehad|gedaan|geweest)\b""").containsMatchIn(lower)
            // The lazy group lets up to two words sit between "geen" or "niet" and the target
            // word, so the negation does not have to be directly next to it.
            if (notNeeded) return false

            // Can't-see-list patterns: "ik zie niks staan", "staat er niets op"
            val cantSeeList = Regex("""\b(zie|vind|staat|staan|zit|zitten)\b.*\b(niks|niets|niet|geen)\b|\b(niks|niets)\b.*\b(zie|staat|staan)\b""").containsMatchIn(lower)
            // The first alternative allows any text between the seeing or standing verb and the
            // later negation, so the two words can be far apart in the sentence.
            if (cantSeeList) return false

            // Reached only when none of the rejecting patterns matched; the caller still applies
            // its own keyword checks after this.
            return true
        }

        /**
         * Parses spoken text into structured grocery items.
         */
        fun parseGroceryItems(text: String): List<StructuredGroceryItem> {
            // All later checks compare against lowercase literals and patterns, so lowercasing
            // once here makes matching independent of case.
            val lower = text.lowercase().trim().trimEnd(*charArrayOf())

            // Pure remove intent — emit nothing so the caller treats it as not a grocery add
            val removeIntent = lower.contains("verwijder") || lower.contains("") ||
                               lower.contains("afhalen")   || lower.contains("schrappen") ||
                               lower.contains("niet meer nodig")
            // The early return needs both the removal check and a mention of "lijst" or
            // "boodschap"; otherwise parsing goes on.
            if (removeIntent && (lower.contains("lijst") || lower.contains("boodschap"))) return emptyList()

            // Explicit reflective / conversational starts
            if (lower.contains(Regex("""\b(hebben|praten|kletsen|babbelen|vertellen|zeggen)\s+(met\s+\w+\s+)?over\b"""))) return emptyList()

            // Reject any utterance that is clearly not a request to add something
            if (!looksLikeAddRequest(lower)) return emptyList()

            // Must contain at least one grocery keyword
            val groceryKeywords = listOf(
                "nodig", "nodig hebben", "moeten we", "moet ik",
                "geen", "meer", "door de", "",
                "we hebben", "", "", "",
                "kopen", "halen", "boodschappen", "", "", "",
                "raken op", "toevoegen", "", "",
                "", "boodschappenlijstje", "boodschappenlijst",
                "winkelwagen", "winkelmand", "",
                "", "", ""
            )
            // Keywords are tested as plain substrings, so a keyword also matches when it appears
            // inside a longer word.
            if (groceryKeywords.none { lower.contains(it) }) return emptyList()

            // Strip prefix phrases and trailing action words
            val stripped = lower
                .replace(Regex(""), "")
                .replace(Regex("""\s*(aan|op|voor|in|bij)\s+(mijn|je|onze|de|het)?\s*(boodschappen\w*|lijst(je)?|winkelwagen(tje)?|winkelmand(je)?|mandje|kar(retje)?)\s*(zetten|toevoegen|plaatsen|doen)?$"""), "")
                .replace(Regex("""(nodig|nodig hebben|nodig heb|nodig hebt|moeten|moet|halen|kopen|mee|toevoegen|toegevoegd|zetten)$"""), "")
                .replace(Regex(""), "")
                .replace(Regex("""door de |door het |heen """), "")
                .replace(Regex(""), "")
                .replace(Regex("""\book\b"""), "")
                .trim()

            // Returns nothing when the utterance consisted only of phrasing that was stripped
            // away, so no empty item is created.
            if (stripped.isBlank()) return emptyList()

            // Used twice: once on whole parts, and again on single words when smartSplit breaks a
            // part apart.
            val fillerWords = setOf(
                "nodig", "meer", "", "even", "", "", "", "", "",
                "", "", "", "", "", "hebben", "", "heeft",
                "moeten", "moet", "willen", "", "wilt",
                "geen", "kopen", "halen", "",
                "graag", "alsjeblieft", "boodschappen", "boodschap",
                "boodschappenlijst", "lijst", "",
                "", "door", "heen", "alstublieft", "", "", "maar", "", "voor", "", ""
            )

            // Parts are trimmed, blank and one-character pieces are dropped, and duplicates are
            // removed before the filler filter, so saying the same part twice gives one item.
            val parts = stripped
                .split(Regex(""))
                .map { it.trim() }
                .filter { it.isNotBlank() && it.length > 1 }
                .distinct()
                .filter { it.lowercase() !in fillerWords && it.length >= 2 }

            // smartSplit: break multi-word parts into individual products ONLY when the
            // words are clearly distinct shopping items — no modifier or quantity words.
            val expanded = parts.flatMap { part ->
                val words = part.split(Regex(""))
                // A part stays whole when any of its words is a digit number, a number word, a
                // unit or a modifier. This keeps "twee pakken melk" or "rode paprika's" together
                // so parseQuantityFromPhrase can read the quantity and unit.
                val hasSpecialWords = words.any {
                    it.toDoubleOrNull() != null                      ||
                    DUTCH_NUMBERS.containsKey(it)                    ||
                    UNIT_WORDS.contains(it)                          ||
                    MODIFIER_WORDS.contains(it)
                }
                // Otherwise each word of a multi-word part becomes its own item, after the same
                // length and filler filters; a one-word part is kept as it is.
                if (words.size > 1 && !hasSpecialWords)
                    words.filter { it.isNotBlank() && it.length >= 2 && it.lowercase() !in fillerWords }
                else
                    listOf(part)
            }
            // Final guard: reject items whose last word is clearly a verb/pronoun, not a product
            val validated = expanded.filter { item ->
                val lastWord = item.substringAfterLast(' ').lowercase()
                // Only the last word is checked. For example "2 pakken gekocht" stays whole
                // because of its number and unit, and is then dropped because "gekocht" is in
                // NON_PRODUCT_WORDS.
                lastWord.trim(*charArrayOf()) !in NON_PRODUCT_WORDS
            }
            // Each remaining phrase is turned into a StructuredGroceryItem separately, so one
            // utterance can yield several items.
            return if (validated.isEmpty()) emptyList() else validated.map { parseQuantityFromPhrase(it) }
        }

        /**
         * Extracts quantity (number first, then number-word) and optional unit
         * from a single spoken phrase.
         *
         * Examples:
         *   "twee pakken melk"  → qty=2, unit=pakken, product="melk"
         *   "drie rode paprika's" → qty=3, unit=null, product="rode paprika's"
         *   "komkommer"         → qty=1, unit=null, product="komkommer"
         */
        private fun parseQuantityFromPhrase(phrase: String): StructuredGroceryItem {
            val words    = phrase.trim().split(Regex(""))
            // The defaults mean a phrase with no quantity gives quantity 1.0, no unit, and no
            // words consumed.
            var quantity = 1.0
            var consumed = 0
            var unit     : String? = null

            // Try numeric digit first
            val firstNum = words[0].toDoubleOrNull()
            // A leading digit number, such as "2" or "1.5", takes priority over number words and
            // consumes exactly one word.
            if (firstNum != null) {
                quantity = firstNum
                consumed = 1
            } else {
                // Try Dutch number words, longest phrase first
                for (len in 3 downTo 1) {
                    // take(len) returns fewer words when the phrase is short, so a one-word phrase
                    // tests the same candidate three times. For "anderhalve kilo kaas" the three-
                    // and two-word candidates miss the map, and "anderhalve" then gives 1.5 with
                    // one word consumed.
                    val candidate = words.take(len).joinToString(" ")
                    val num  = DUTCH_NUMBERS[candidate]
                    if (num != null) { quantity = num; consumed = len; break }
                }
            }

            val remaining = words.drop(consumed)
            val productPart: String
            val cleanInput: String

            // Check for unit word right after the quantity
            if (remaining.isNotEmpty() && UNIT_WORDS.contains(remaining[0].lowercase())) {
                // The unit is checked only on the word directly after the quantity, but it also
                // applies with no quantity: "pakken melk" gives unit "pakken", product "melk",
                // quantity 1.0, and the original phrase as label.
                unit        = remaining[0].lowercase()
                // If nothing follows the unit, the whole phrase becomes the product name, so the
                // product is never empty.
                productPart = remaining.drop(1).joinToString(" ").ifBlank { phrase }
                // When a quantity was consumed, the label is rebuilt from the quantity words and
                // the remaining words, unit included; otherwise the original phrase is used.
                cleanInput  = if (consumed == 0) phrase
                              else "${words.take(consumed).joinToString(" ")} ${remaining.joinToString(" ")}"
            } else {
                // "drie rode paprika's" gives quantity 3.0, product "rode paprika's" and label
                // "drie rode paprika's", because "rode" is not a unit.
                productPart = remaining.joinToString(" ").ifBlank { phrase }
                cleanInput  = if (consumed == 0) phrase
                              else "${words.take(consumed).joinToString(" ")} $productPart"
            }

            // The label keeps the quantity and unit words for display, while productName holds
            // only the product text; both are trimmed.
            return StructuredGroceryItem(
                itemLabel   = cleanInput.trim(),
                productName = productPart.trim(),
                quantity    = quantity,
                unit        = unit
            )
        }
    }
}
