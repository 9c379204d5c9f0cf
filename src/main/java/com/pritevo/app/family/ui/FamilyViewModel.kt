package com.pritevo.app.family.ui

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.messaging.FirebaseMessaging
import com.pritevo.app.R
import com.pritevo.app.billing.PlayBilling
import com.pritevo.app.family.dashboard.DashboardSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.AddMedicationBody
import com.pritevo.app.family.net.ApiHttpException
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.family.net.CreateJournalEventBody
import com.pritevo.app.family.net.DailyJournal
import com.pritevo.app.family.net.DailyStepsDto
import com.pritevo.app.family.net.DomainAccessDeniedException
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.net.FamilyWeekSummary
import com.pritevo.app.family.net.FeatureFlags
import com.pritevo.app.family.net.FormerHostDto
import com.pritevo.app.family.net.GroceryListDto
import com.pritevo.app.family.net.HealthNotSharedException
import com.pritevo.app.family.net.HealthSummaryDto
import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.HostProtectionsDto
import com.pritevo.app.family.net.JournalDay
import com.pritevo.app.family.net.JournalEvent
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.family.net.MedicationHistoryDayDto
import com.pritevo.app.family.net.MedicationTakenEntry
import com.pritevo.app.family.net.Member
import com.pritevo.app.family.net.MorningCheckDayDto
import com.pritevo.app.family.net.PlanInfo
import com.pritevo.app.family.net.PlayBillingInfo
import com.pritevo.app.family.net.SharedMemoryDto
import com.pritevo.app.family.net.ShieldStatus
import com.pritevo.app.family.net.SosLocation
import com.pritevo.app.family.net.UpdateFeaturesBody
import com.pritevo.app.family.net.WellnessReport
import com.pritevo.app.family.net.grants
import com.pritevo.app.family.push.AlarmPlayer
import com.pritevo.app.family.push.PushEvents
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.net.CareCircleGrantDto
import com.pritevo.app.net.HostInviteResult
import com.pritevo.app.net.HostRemoval
import com.pritevo.app.net.HostRemoveFailure
import com.pritevo.app.net.HostRemoveResult
import com.pritevo.app.net.requestHostInvite
import com.pritevo.app.net.requestHostRemoval
import com.pritevo.app.ui.message
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.TextToSpeechManager
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private fun currentWeekMonday(): String {
    val today = LocalDate.now()
    return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString() // "yyyy-MM-dd"
}

internal fun supportDose(
    requestAtMillis: Long?,
    timeOfDay: String?,
    medicationId: Int,
    zone: ZoneId = ZoneId.of("Europe/Amsterdam"),
): DoseKey? {
    val at = requestAtMillis ?: return null
    // A null, zero or negative request time, or a blank time of day, yields null instead of a key.
    if (at <= 0 || timeOfDay.isNullOrBlank()) return null
    return DoseKey.forTrigger(medicationId, timeOfDay, at, zone)
}

/**
 * Screen state is held in Compose state objects, so reassigning a property recomposes whatever
 * reads it.
 *
 * Family hub state for the household stored in
 * [com.pritevo.app.family.data.FamilySession].
 */
class FamilyViewModel(app: Application) : AndroidViewModel(app) {
  /** Scope whose personal data was last loaded, or null. */
  private var personalLoadedFor: String? = null
  /**
   * Null until a billing client is attached.
   */
  private var playBilling: PlayBilling? = null
  /**
   * Null until assigned, which keeps it distinct from an empty set.
   */
  private var seenSosIds: Set<String>? = null

  /**
   * Holds the Application rather than an Activity, so this reference can live as long as the view
   * model.
   */
  private val ctx: Application = app

  /** Resolves an app string, formatted with [args] when any are given. */
  private fun str(@StringRes id: Int, vararg args: Any): String =
    getApplication<Application>().let { if (args.isEmpty()) it.getString(id) else it.getString(id, *args) }

  /** Text-to-speech used by this view model. */
  private val tts = CloudTtsManager(ctx, TextToSpeechManager(ctx))

  /** A fresh API client bound to the given device token. */
  private fun apiFor(token: String?) = FamilyApi().also { it.deviceToken = token }

  /** API client bound to this device's stored token. */
  private val api: FamilyApi get() = apiFor(FamilySession.deviceToken(ctx))

  /** SOS location of a request, or null when no household is set or the call fails. */
  suspend fun sosLocation(requestId: String): SosLocation? {
    // Without a household, this returns null before any network call is made.
    if (FamilySession.householdId(ctx) == null) return null
    // The scope comes from the request itself, not from the active household, because a request
    // can sit in either the host's or the receiver's scope.
    val requestScope = scopeOfRequest(requestId)
    // Any failure, whether network, parsing or coroutine cancellation, is turned into null, so
    // callers cannot tell a failure from "no location".
    return runCatching { api.sosLocation(requestScope, requestId) }.getOrNull()
  }

  /** All monitored-account links of this caregiver device. */
  var linkedList by mutableStateOf(FamilySession.allLinked(ctx)); private set

  /** The active monitored account in receiver mode; null in host mode.
   * Reassigned (not mutated), hence mutableStateOf for recomposition. */
  var activeHouseholdId by mutableStateOf(FamilySession.householdId(ctx)); private set

    /** True when this device is the caregiver app. */
    val isCaregiver get() = FamilySession.isCaregiver(ctx)
    /** Whether one more linked profile fits under the allowed maximum. */
    val canAddMore: Boolean get() = linkedList.size < FamilySession.maxAllowed(ctx)

  /** Caregiver: result of redeeming a care pairing code. */
  var carePairingCodeResult by mutableStateOf<String?>(null); private set
  /**
   * Set when redeeming a care pairing code fails; the success path uses [carePairingCodeResult].
   */
  var carePairingCodeError by mutableStateOf<String?>(null); private set

  // --- Host mode state ---
  var paired by mutableStateOf(FamilySession.isPaired(ctx)); private set

  /**
   * Paired with [error] for the main refresh.
   */
  var loading by mutableStateOf(false); private set
  var error by mutableStateOf<String?>(null); private set

  /** Legacy parent display name. */
  var legacyParentName: String by mutableStateOf("")
    private set
    /** The currently viewed data scope; [personalId] resolves it against [hosts]. */
    var selectedScopeId by mutableStateOf<String?>(null)
        private set
    /** Scope id resolved from [hosts], the local household id and [selectedScopeId]. */
    fun personalId(): String =
        HostSelection.resolve(hosts, FamilySession.householdId(ctx) ?: "", selectedScopeId)
    /** The selected host's display name, falling back to [legacyParentName]. */
    val selectedHostName: String get() = HostSelection.nameFor(hosts, personalId(), legacyParentName)
    /** Back-compat alias for selectedHostName. */
    val parentName: String get() = selectedHostName

    /** Whether the selected host's grants include [domain]. A host that is
     *  not in [hosts] is treated as granting. */
    private fun selectedHostGrants(domain: String): Boolean {
        // The scope is resolved once so the lookup compares against a single value.
        val target = personalId()
        // When hosts is still empty, or no host matches the resolved scope, every domain counts as
        // granted. The denial flags then depend only on health consent and the API flags.
        val host = hosts.firstOrNull { it.scopeId == target } ?: return true
        return host.grants(domain)
    }

    /** Whether the host switcher is shown, decided by HostSelection.showPicker. */
    val showHostPicker: Boolean get() = HostSelection.showPicker(hosts)

  var journalComplete by mutableStateOf(false); private set

  /** The freshly minted pairing code, or null. */
  var pairingCode by mutableStateOf<String?>(null); private set

  /**
   * Empty until the first successful load.
   */
  var members by mutableStateOf<List<Member>>(emptyList()); private set
  var shieldStatus: ShieldStatus by mutableStateOf(ShieldStatus()); private set
    /** Per-host protections. */
    var hostProtections by mutableStateOf<List<HostProtectionsDto>>(emptyList())
        private set

    /** The user's hosts; drives the host picker. */
    var hosts by mutableStateOf<List<HostDto>>(emptyList())
        private set

    /** Requests together with the host they came from. */
    var hostRequests by mutableStateOf<List<HostRequest>>(emptyList())
        private set

  /** True when at least one care scope's list failed in the last refresh
   * — the request inbox is showing a partial set. */
  var requestsPartial by mutableStateOf(false); private set

    /** Requests derived from [hostRequests]. */
    val requests: List<BridgeRequest> by derivedStateOf { hostRequests.map { it.request } }

    /** Name of the host that sent [requestId], or empty when unknown. */
    fun hostNameForRequest(requestId: String): String =
        hostRequests.firstOrNull { it.request.id == requestId }?.hostName ?: ""

    /** Host name for a request; the substitution rule lives in
     *  [MergedRequests.hostNameOf]. */
    fun requestHostName(requestId: String): String =
        MergedRequests.hostNameOf(hostRequests, requestId, parentName)

    /** Hosts whose care has ended. */
    var formerHosts by mutableStateOf<List<FormerHostDto>>(emptyList())
        private set

    /** Scope of the request with [requestId], falling back to [personalId]. */
    private fun scopeOfRequest(requestId: String): String =
        hostRequests.firstOrNull { it.request.id == requestId }?.scopeId ?: personalId()

  /** SOS alerts the user dismissed — stored locally. */
  var dismissedSosIds: Set<String> by mutableStateOf(FamilySession.dismissedSosIds(ctx))
    private set

    /** Latest wellness report, else null. */
    var latestWellness by mutableStateOf<WellnessReport?>(null)
        private set

    var wellnessHistory by mutableStateOf<List<WellnessReport>>(emptyList())
        private set

  var healthSummary: HealthSummaryDto by mutableStateOf(HealthSummaryDto()); private set

    /**
     * Holds only the API's answer. The UI should read wellnessDenied, which also folds in consent
     * and the host's grants.
     */
    private var wellnessDeniedApi by mutableStateOf(false)
    /** True when health consent is off, the API denied wellness data, or the
     *  selected host does not grant WELLBEING_SUMMARY. */
    val wellnessDenied: Boolean
        get() = healthConsentDenied || wellnessDeniedApi ||
            !selectedHostGrants("WELLBEING_SUMMARY")

    /** True when health data sharing consent is off. */
    var healthConsentDenied by mutableStateOf(false)
        private set

    var morningCheckToday by mutableStateOf<MorningCheckDayDto?>(null)
        private set
    var morningChecks by mutableStateOf<List<MorningCheckDayDto>>(emptyList())
        private set
    /**
     * Holds only the API's answer. The UI should read medicationDenied, which also folds in
     * consent and the host's grants.
     */
    private var medicationDeniedApi by mutableStateOf(false)
    /** True when health consent is off, the API denied medication data, or the
     *  selected host does not grant MEDICATION_ADHERENCE. */
    val medicationDenied: Boolean
        get() = healthConsentDenied || medicationDeniedApi ||
            !selectedHostGrants("MEDICATION_ADHERENCE")

    /** Daily step counts. */
    var weeklySteps by mutableStateOf<List<DailyStepsDto>>(emptyList())
        private set

    var medications by mutableStateOf<List<MedicationDto>>(emptyList())
        private set
    var medicationStatus by mutableStateOf<String?>(null)
        /**
         * Internal rather than private, so other code in the same module can set this status
         * directly.
         */
        internal set
    var takenToday by mutableStateOf<List<MedicationTakenEntry>>(emptyList())
        private set
    var medicationHistory by mutableStateOf<List<MedicationHistoryDayDto>>(emptyList())
        private set

  var planInfo: PlanInfo by mutableStateOf(PlanInfo()); private set
  /** Play Billing catalog + owned purchase state. */
  var billing: PlayBillingInfo by mutableStateOf(PlayBillingInfo()); private set

    /**
     * Formatted prices from the Play catalog, keyed by product id.
     * Starts as null, which is a different state from an empty map.
     */
    var playPrices by mutableStateOf<Map<String, String>?>(null)
        private set
  /** Cached Play product details. */
  private var playProducts: Map<String, ProductDetails> = emptyMap()
  /** Owned Play purchases. */
  private var ownedPurchases: List<Purchase> = emptyList()

    var planStatus by mutableStateOf<String?>(null)
        private set
    var groceryLists by mutableStateOf<List<GroceryListDto>>(emptyList())
        private set
    var groceryStatus by mutableStateOf<String?>(null)
        private set

    // Feature flags por casa; atualizadas pela API.
    var featureFlags by mutableStateOf(FeatureFlags())
        private set

    // Memórias partilhadas da cooperação (leitura).
    var sharedMemories by mutableStateOf<List<SharedMemoryDto>>(emptyList())
        private set

    // Diário visual semanal.
    var journalDays by mutableStateOf<List<JournalDay>>(emptyList())
        private set

  /**
   * The history screen opens on the requests tab by default.
   */
  var historyTab: HistoryTab by mutableStateOf(HistoryTab.REQUESTS)
    internal set

    // Eventos do diário de hoje e diários por dia.
    var todayJournalEvents by mutableStateOf<List<JournalEvent>>(emptyList())
        private set
    var dailyJournals by mutableStateOf<List<DailyJournal>>(emptyList())
        private set

  /** The Monday of the journal week in view. */
  var journalWeekStart: String by mutableStateOf(currentWeekMonday())
    private set

    var restEvents by mutableStateOf<List<RestEvent>>(emptyList())
        private set
    var weekSummary by mutableStateOf<FamilyWeekSummary?>(null)
        private set

  /** True while a journal entry save is in flight. */
  var journalEntrySaving by mutableStateOf(false)
    private set

  /** Non-null when the last journal entry operation failed. */
  var journalEntryError by mutableStateOf<String?>(null)
    internal set

    var requestsSeenAtByScope by mutableStateOf<Map<String, Long>>(emptyMap())
        private set
    val unseenRequests: Int
        get() = MergedRequests.unseenCount(hostRequests, requestsSeenAtByScope)

  /**
   * The invite code, its error and its busy flag together describe one invite attempt.
   */
  var hostInviteCode by mutableStateOf<String?>(null)
    private set
  var hostInviteError by mutableStateOf<String?>(null)
    private set
  var hostInviteBusy by mutableStateOf(false)
    private set

  /** Which host's removal is in flight, null when idle. */
  var hostRemoveBusyId by mutableStateOf<String?>(null)
    private set
    var hostRemoveError by mutableStateOf<Pair<String, String>?>(null)
        private set

  /** The dashboard secret stored for the current household, or null. */
  var dashboardSecret by mutableStateOf<String?>(
    FamilySession.householdId(ctx)?.let { DashboardSession.secretFor(ctx, it) }
  )
    private set

    // ---- Caregiver-scope settings ----
    var caregiverRights by mutableStateOf<Map<String, Map<String, Boolean>>>(emptyMap())
        private set

    /** Member whose care scopes are being saved, or null. */
    var careScopesBusyId by mutableStateOf<String?>(null)
        private set
    /** Inline error text for the last care-scope save, or null. */
    var careScopesError by mutableStateOf<String?>(null)
        private set

  /** Caregiver code onboarding. */
  var caregiverCodeResult by mutableStateOf<String?>(null)
    private set
  var caregiverCodeError by mutableStateOf<String?>(null)
    private set
  var caregiverCodeBusy by mutableStateOf(false)
    private set

    /** Former host scope being purged, or null. */
    var purgeBusyId by mutableStateOf<String?>(null)
        private set
    /** Scope id paired with the error text of its last failed purge, or null. */
    var purgeError by mutableStateOf<Pair<String, String>?>(null)
        private set

    private val _medicationSupportSaved = mutableStateOf<String?>(null)
    /** Result of the last medication-support change. Null = no change made. */
    var medicationSupportSaved: String?
        get() = _medicationSupportSaved.value
        private set(value) { _medicationSupportSaved.value = value }

  /** The welcome line a fresh pairing queues, spoken once by [drainElderlyPairWelcomeToChat]. */
  private var elderlyPairWelcomePending: String? = null

  /**
   * Property initializers and this block run in declaration order, so every state property is
   * declared above it. On an unpaired device nothing loads until something else triggers it.
   */
  init {
    if (paired) {
      refresh()
      registerPushToken()
    }
    viewModelScope.launch {
      // Every push event triggers a full refresh; one that brings a new SOS sounds the alarm.
      // The collector is tied to viewModelScope, so it stops when this view model is cleared.
      PushEvents.events.collect { refresh(true) }
    }
  }

    // ── Google Play in-app billing ──────────────────────────────────────────

    /**
     * Created once and cached. The verify and onOutcome callbacks keep the householdId from this
     * first call, even if later calls pass another one.
     */
    private fun playClient(householdId: String): PlayBilling {
        playBilling?.let { return it }
        val client = PlayBilling(
            ctx = ctx,
            scope = viewModelScope,
            verify = { productId, purchaseToken ->
                // Report the purchase to the cloud; any failure counts as not verified.
                runCatching { api.reportPlayPurchase(householdId, productId, purchaseToken).ok }
                    .getOrDefault(false)
            },
            onOutcome = { outcome ->
                planStatus =
                    str(
                        when (outcome) {
                            PlayBilling.Outcome.PURCHASED -> R.string.billing_play_outcome_purchased
                            PlayBilling.Outcome.PENDING -> R.string.billing_play_outcome_pending
                            PlayBilling.Outcome.CANCELLED -> R.string.billing_play_outcome_cancelled
                            PlayBilling.Outcome.FAILED -> R.string.billing_play_outcome_failed
                            PlayBilling.Outcome.NOT_VERIFIED -> R.string.billing_play_outcome_not_verified
                        },
                    )
                if (outcome == PlayBilling.Outcome.PURCHASED) {
                    // Reload so ownedPurchases and the plan reflect the new purchase.
                    viewModelScope.launch { loadBilling(householdId) }
                }
            },
        )
        playBilling = client
        return client
    }

    /** Loads the plan, the cloud's Play billing info, Play's product prices,
     *  and what Play already holds. Failures are ignored throughout. */
    private suspend fun loadBilling(householdId: String) {
        runCatching { planInfo = api.getPlan(householdId) }
        // Without the cloud's billing info, stop here. playProducts and ownedPurchases keep their
        // earlier values.
        val info = runCatching { api.getPlayBilling(householdId) }.getOrNull() ?: return
        billing = info
        // The Play client is only created for an enabled household whose user is the payer.
        if (!info.enabled || !info.isPayer) return
        val client = playClient(householdId)
        playProducts = runCatching { client.products(info.products.map { it.productId }) }
            .getOrDefault(emptyMap())
        // Uses the last pricing phase of the last offer. Products without a price are left out
        // rather than shown blank.
        playPrices =
            playProducts.mapValues { (_, details) ->
                details.subscriptionOfferDetails?.lastOrNull()
                    ?.pricingPhases?.pricingPhaseList?.lastOrNull()
                    ?.formattedPrice.orEmpty()
            }.filterValues { it.isNotEmpty() }
        // A failed restore leaves an empty list. A later medicatie upgrade then finds no Base
        // token and starts a separate purchase.
        ownedPurchases = runCatching { client.restore() }.getOrDefault(emptyList())
    }

    /** Buy / switch to the product for [entitlement]. On a medicatie upgrade
     *  an existing Base subscription is replaced, not duplicated. */
    fun buyWithPlay(activity: Activity, entitlement: String) {
        val householdId = FamilySession.householdId(ctx) ?: return
        val obfuscatedAccountId = billing.accountId ?: return
        val productId = billing.productFor(entitlement) ?: return
        // Empty until loadBilling has fetched products, so buying before then reports not
        // available.
        val details = playProducts[productId] ?: run {
            planStatus = str(R.string.billing_play_not_available)
            return
        }
        // Replace the Base subscription when upgrading to medicatie.
        val oldToken = if (entitlement == "medicatie") {
            // Null when no Base product is configured or Play holds no Base purchase. Only then is
            // the purchase a plain new one.
            billing.productFor("base")?.let { baseId ->
                ownedPurchases.firstOrNull { baseId in it.products }?.purchaseToken
            }
        } else null
        val launched = playClient(householdId)
            .launch(activity, details, obfuscatedAccountId, oldToken)
        if (!launched) planStatus = str(R.string.billing_play_outcome_failed)
    }

    override fun onCleared() {
        playBilling?.close()
        super.onCleared()
    }

    /** Registra uma entrada rápida no diário e recarrega a semana. Falha mostra mensagem de erro. */
    fun addJournalEntry(eventType: String, summary: String, eventAtMs: Long? = null, onSaved: () -> Unit) {
        if (FamilySession.householdId(ctx) == null) return
        // A household session is required, yet the event is written under personalId(), not the
        // household id.
        val hid = personalId()
        // A blank summary returns before any state changes, so no spinner or error appears.
        if (summary.isBlank()) return
        // Any error from an earlier attempt is cleared for this one.
        journalEntrySaving = true; journalEntryError = null
        viewModelScope.launch {
            val result = runCatching {
                api.addJournalEvent(
                    householdId = hid,
                    body = CreateJournalEventBody(eventType = eventType, summary = summary.trim(), eventAt = eventAtMs),
                )
            }
            // Cleared before the reload so the saving indicator never waits on it.
            journalEntrySaving = false
            // Reload failures are swallowed, so a saved entry still counts as saved. onSaved runs
            // only after the write succeeds, and the week reloaded is the one on display.
            if (result.isSuccess) { runCatching { loadJournalWeek(hid, journalWeekStart) }; onSaved() }
            else journalEntryError = str(R.string.familyvm_journal_save_error)
        }
    }

    /** Liga/desliga o check‑in diário de bem‑estar (feature flag da casa). */
    fun toggleWellnessCheck(enabled: Boolean) {
        val hid = FamilySession.householdId(ctx) ?: return
        // Applied before the request. If the call fails, this value stays; otherwise the server's
        // flags replace it.
        featureFlags = featureFlags.copy(wellnessCheck = enabled) // otimista
        // The response replaces every flag, not just the wellness one.
        viewModelScope.launch { runCatching { val f = api.setFeatures(hid, UpdateFeaturesBody(enabled)); featureFlags = f.features } }
    }

    // ── Feature toggles ─────────────────────────────────────────────────────
    // Optimistic: the UI flips immediately, the server answer then sets the
    // real flags; a failed call leaves the optimistic value standing.
    fun toggleGroceryEnabled(enabled: Boolean) {
        // Without a household, nothing changes, not even the optimistic flip.
        val householdId = FamilySession.householdId(ctx) ?: return
        featureFlags = featureFlags.copy(groceryEnabled = enabled)
        viewModelScope.launch {
            runCatching {
                // The server reply replaces every flag, not just this one.
                featureFlags = api.setFeatures(householdId, UpdateFeaturesBody(groceryEnabled = enabled)).features
            }
        }
    }

    fun togglePanicSignal(enabled: Boolean) {
        val householdId = FamilySession.householdId(ctx) ?: return
        featureFlags = featureFlags.copy(panicSignal = enabled)
        viewModelScope.launch {
            runCatching {
                featureFlags = api.setFeatures(householdId, UpdateFeaturesBody(panicSignal = enabled)).features
            }
        }
    }

    private fun seenScopes(): List<String> =
        MergedRequests.scopesToLoad(hosts, FamilySession.householdId(ctx).orEmpty())

    // Null while no household is active.
    private fun seenKeyFor(scope: String): String? {
        val active = activeHouseholdId ?: return null
        return HostSelection.seenKey(hosts, active, scope)
    }

    fun syncRequestsSeen(now: Long = System.currentTimeMillis()) {
        requestsSeenAtByScope = seenScopes().mapNotNull { scope ->
            val key = seenKeyFor(scope) ?: return@mapNotNull null
            // A scope with no stored time is stamped with now and saved, so requests that already
            // exist are not reported as unseen on first sync.
            scope to (FamilySession.requestsSeenAt(ctx, key) ?: now.also {
                FamilySession.markRequestsSeen(ctx, key, it)
            })
        }.toMap()
    }

    /** Marks every loadable scope as seen up to its newest request. */
    fun markRequestsSeen(now: Long = System.currentTimeMillis()) {
        val latest = MergedRequests.latestByScope(hostRequests)
        // Starting from the current map keeps the values of scopes that have no seen key, since
        // those are skipped below.
        val seen = HashMap(requestsSeenAtByScope)
        for (scope in seenScopes()) {
            val key = seenKeyFor(scope) ?: continue
            // Taking the later of the clock and the newest request means a request stamped ahead
            // of the device clock still counts as seen. For example, now 1000 and latest 1500
            // store 1500.
            val seenAt = max(now, latest[scope] ?: 0L)
            FamilySession.markRequestsSeen(ctx, key, seenAt)
            seen[scope] = seenAt
        }
        requestsSeenAtByScope = seen
    }

    fun dismissSos(requestId: String) {
        FamilySession.dismissSos(ctx, requestId)
        // The set is reloaded from the store so the state matches what was persisted.
        dismissedSosIds = FamilySession.dismissedSosIds(ctx)
    }

    fun confirmHome(onDone: (Boolean) -> Unit) {
        // Without a household, the callback gets false at once and no request is sent.
        FamilySession.householdId(ctx) ?: return onDone(false)
        val owner = personalId()
        viewModelScope.launch {
            // Any thrown exception counts as failure; the call's result is discarded.
            val ok = runCatching { api.confirmHome(owner) }.isSuccess
            onDone(ok)
        }
    }

    /**
     * Without a scope, the personal scope is used. onDone receives the status the server
     * returns, or null if the call fails.
     */
    fun requestVoiceReenroll(scopeId: String? = null, onDone: (String?) -> Unit) {
        FamilySession.householdId(ctx) ?: return onDone(null)
        val owner = scopeId ?: personalId()
        viewModelScope.launch {
            runCatching { api.requestVoiceReenroll(owner).status }
                .onSuccess { status -> onDone(status) }
                // A refused request (403) is reported as handled.
                .onFailure { error -> onDone(if ((error as? ApiHttpException)?.code == 403) "" else null) }
        }
    }

    // Own member id.
    fun myMemberId(): String? = FamilySession.memberId(ctx)

    private fun registerPushToken() {
        val hid = FamilySession.householdId(ctx) ?: return
        val mid = FamilySession.memberId(ctx) ?: return
        viewModelScope.launch {
            // A failed registration is ignored; a missing push is no crash.
            runCatching {
                val token = FirebaseMessaging.getInstance().token.await()
                api.registerPushToken(hid, mid, token)
            }
        }
    }

    /**
     * The specific 404 and 429 branches must stay above the generic ApiHttpException branch, or
     * they would never match.
     */
    private fun pairingErrorMessage(e: Exception): String = when {
        e is ApiHttpException && e.code == 404 -> str(com.pritevo.app.R.string.familyvm_pairing_error_invalid_code)
        e is ApiHttpException && e.code == 429 -> str(com.pritevo.app.R.string.familyvm_pairing_error_rate_limited)
        e is ApiHttpException -> str(com.pritevo.app.R.string.familyvm_pairing_error_generic)
        e is IOException -> str(com.pritevo.app.R.string.familyvm_pairing_error_no_connection)
        else -> str(com.pritevo.app.R.string.familyvm_pairing_error_fallback)
    }

    /** Speaks the queued pairing welcome once; nothing queued, nothing said. */
    private suspend fun drainElderlyPairWelcomeToChat() {
        val intro = elderlyPairWelcomePending ?: return
        elderlyPairWelcomePending = null
        // The text is passed as given, with no check for an empty or blank string.
        tts.speak(intro)
    }

    // ---- Pairing ----
    fun pair(name: String, relationship: String, code: String) {
        // Relationship may be blank; only name and code are required.
        if (name.isBlank() || code.isBlank()) {
            error = str(R.string.familyvm_pair_missing_fields); return
        }
        loading = true; error = null
        viewModelScope.launch {
            try {
                val res = api.redeem(code, name, relationship)
                FamilySession.save(ctx, res.member.id, res.household.id, res.household.parentName,
                    res.deviceToken, res.member.role)
                linkedList = FamilySession.allLinked(ctx)
                activeHouseholdId = res.household.id
                dashboardSecret = DashboardSession.secretFor(ctx, res.household.id)
                // The token is set before registerPushToken() and refresh() run.
                api.deviceToken = res.deviceToken
                paired = true
                val welcomeFamily = str(R.string.familyvm_welcome_family_intro, res.household.parentName)
                // This runs as its own coroutine, so registerPushToken() and refresh() do not wait
                // for it, and a failure inside it is not caught below.
                viewModelScope.launch {
                    elderlyPairWelcomePending = welcomeFamily
                    drainElderlyPairWelcomeToChat()
                }
                registerPushToken()
                refresh()
            } catch (e: Exception) {
                error = pairingErrorMessage(e)
            } finally { loading = false }
        }
    }

    fun pairAsCaregiver(name: String, code: String) {
        if (name.isBlank() || code.isBlank()) {
            error = str(R.string.familyvm_pair_caregiver_missing_fields); return
        }
        loading = true; error = null
        viewModelScope.launch {
            try {
                val res = api.redeemCaregiver(code, name)
                // The role is stored as "caregiver" rather than taken from the response.
                FamilySession.save(ctx, res.member.id, res.household.id, res.household.parentName,
                    res.deviceToken, "caregiver")
                linkedList = FamilySession.allLinked(ctx)
                activeHouseholdId = res.household.id
                dashboardSecret = DashboardSession.secretFor(ctx, res.household.id)
                api.deviceToken = res.deviceToken
                paired = true
                val caregiverWelcome = str(R.string.familyvm_welcome_caregiver_intro, res.household.parentName)
                viewModelScope.launch {
                    elderlyPairWelcomePending = caregiverWelcome
                    drainElderlyPairWelcomeToChat()
                }
                refresh()
            } catch (e: Exception) {
                error = pairingErrorMessage(e)
            } finally { loading = false }
        }
    }

    // ---- Hosts ----
    fun createHostInvite(): Boolean {
        val hh = activeHouseholdId
        // The null check also lets hh be captured as a non-null local, so the request uses the
        // household that was active when it was tapped.
        if (!HostRemoval.canStartHostInvite(hh, isCaregiver) || hh == null) return false
        hostInviteBusy = true
        hostInviteError = null
        // Clearing the old code first keeps a stale code from showing while the new one loads.
        hostInviteCode = null
        viewModelScope.launch {
            val res = requestHostInvite { api.createHostInvite(hh) }
            when (res) {
                is HostInviteResult.Code -> hostInviteCode = res.code
                is HostInviteResult.Failed -> hostInviteError = res.failure.message(ctx)
            }
            hostInviteBusy = false
        }
        // True means the request started, not that a code was issued; the outcome arrives through
        // hostInviteCode or hostInviteError.
        return true
    }

    fun removeHost(memberId: String) {
        val hh = activeHouseholdId ?: return
        // Only one removal runs at a time; a second tap is ignored until hostRemoveBusyId is
        // cleared.
        if (!HostRemoval.canRemove(hosts.size, isCaregiver) || hostRemoveBusyId != null) return
        hostRemoveBusyId = memberId
        hostRemoveError = null
        viewModelScope.launch {
            val res = requestHostRemoval { api.removeHost(hh, memberId) }
            when (res) {
                HostRemoveResult.Removed -> refresh()
                is HostRemoveResult.Failed -> {
                    // The error is keyed by member id so it can be shown against that host's row.
                    hostRemoveError = memberId to res.failure.message(ctx)
                    // The host is already gone on the server: reload the list.
                    if (res.failure == HostRemoveFailure.NOT_FOUND) refresh()
                }
            }
            hostRemoveBusyId = null
        }
    }

    fun clearHostInvite() {
        // A request still in flight can set these again when it finishes.
        hostInviteCode = null
        hostInviteError = null
    }

    // ---- Add elderly ----
    fun addElderly(name: String, relationship: String, code: String, onDone: (Boolean) -> Unit) {
        if (!canAddMore) {
            error = str(R.string.familyvm_add_elderly_max_reached)
            onDone(false)
            return
        }
        viewModelScope.launch {
            // Any exception from the redeem call or the local save reports false, so onDone runs
            // once either way.
            try {
                val r = api.redeem(code, name, relationship)
                FamilySession.addElderly(ctx, FamilySession.LinkedElderly(
                    r.household.id, r.member.id, r.household.parentName,
                    r.deviceToken ?: "", r.member.role))
                // Reread after saving so linkedList includes the entry just added.
                linkedList = FamilySession.allLinked(ctx)
                onDone(true)
            } catch (e: Exception) {
                error = pairingErrorMessage(e)
                onDone(false)
            }
        }
    }

    /** Relie un proche comme intervenant avec un code d'invitation intervenant. */
    fun addElderlyAsCaregiver(name: String, code: String, onDone: (Boolean) -> Unit) {
        if (!canAddMore) {
            // At the limit, no pairing call is made and onDone(false) runs synchronously.
            error = str(R.string.familyvm_add_elderly_caregiver_max_reached)
            onDone(false)
            return
        }
        viewModelScope.launch {
            // Any exception from the pairing call becomes false; error is not set on this path.
            runCatching {
                val r = api.redeemCaregiver(code, name)
                FamilySession.addElderly(ctx, FamilySession.LinkedElderly(
                    r.household.id, r.member.id, r.household.parentName,
                    r.deviceToken ?: "", "caregiver"))
                // Reread after the save; a failure in either step reports false.
                linkedList = FamilySession.allLinked(ctx)
            }.onSuccess { onDone(true) }
                .onFailure { onDone(false) }
        }
    }

    /** A caregiver's client card was tapped: that client becomes the active one. */
    fun onElderlyClick(e: FamilySession.LinkedElderly) = switchTo(e.householdId)

    private fun resetHostSelection() {
        hosts = emptyList()
        // Reset to an empty string, not null.
        selectedScopeId = ""
        requestsPartial = false
        clearPersonalState()
        personalLoadedFor = null
    }

    /** Azzera lo stato personale; con keepRequests le richieste host e gli SOS visti restano. */
    private fun clearPersonalState(keepRequests: Boolean = false) {
        if (!keepRequests) {
            hostRequests = emptyList()
            seenSosIds = null
        }
        caregiverRights = emptyMap()
        latestWellness = null
        wellnessHistory = emptyList()
        // Reset to a default DTO rather than null, so readers never see null here.
        healthSummary = HealthSummaryDto()
        wellnessDeniedApi = false
        morningCheckToday = null
        morningChecks = emptyList()
        medicationDeniedApi = false
        weeklySteps = emptyList()
        medications = emptyList()
        takenToday = emptyList()
        medicationHistory = emptyList()
        medicationStatus = null
        sharedMemories = emptyList()
        journalDays = emptyList()
        todayJournalEvents = emptyList()
        dailyJournals = emptyList()
        weekSummary = null
        restEvents = emptyList()
        journalComplete = false
        healthConsentDenied = false
    }

    fun selectHost(scopeId: String) {
        // Selecting the caregiver's own scope is a no-op, so the current selection and loaded
        // state stay as they are.
        if (scopeId == personalId()) return
        selectedScopeId = scopeId
        // Host requests and seen SOS ids survive a host change; only the per-person data is
        // dropped before the reload.
        clearPersonalState(keepRequests = true)
        personalLoadedFor = personalId()
        syncRequestsSeen()
        refresh()
    }

    /** Cambia l'elderly attivo e ricarica tutto per lui. */
    fun switchTo(householdId: String) {
        FamilySession.setActive(ctx, householdId)
        activeHouseholdId = householdId
        dashboardSecret = DashboardSession.secretFor(ctx, householdId)
        // The token is re-read after setActive and before refresh, so the reload's calls carry the
        // token stored for the newly active household.
        api.deviceToken = FamilySession.deviceToken(ctx)
        resetHostSelection()
        refresh()
    }

    /** Rimuove UN solo elderly: gli altri restano. */
    fun removeElderly(householdId: String) {
        FamilySession.removeElderly(ctx, householdId)
        linkedList = FamilySession.allLinked(ctx)
        // This can become null when the last elderly has been removed.
        activeHouseholdId = FamilySession.householdId(ctx)
        dashboardSecret = activeHouseholdId?.let { DashboardSession.secretFor(ctx, it) }
        // With nobody left, only the paired flag drops; host selection and personal state are not
        // reset and nothing is reloaded.
        if (linkedList.isEmpty()) {
            paired = false // nessun anziano collegato
        } else {
            api.deviceToken = FamilySession.deviceToken(ctx)
            resetHostSelection()
            refresh()
        }
    }

    fun generateCarePairingCode() {
        // Without a household, nothing is cleared, so a previous code or error stays visible.
        val hid = FamilySession.householdId(ctx) ?: return
        // Both are cleared before the request so the UI never shows a stale code next to a new
        // error, or the reverse.
        carePairingCodeResult = null
        carePairingCodeError  = null
        viewModelScope.launch {
            runCatching { api.generateCarePairingCode(hid) }
                .onSuccess  { carePairingCodeResult = it.carePairingCode }
                .onFailure  { carePairingCodeError  = str(R.string.familyvm_care_pairing_code_error) }
        }
    }

    fun clearCarePairingCode() {
        carePairingCodeResult = null
        carePairingCodeError = null
    }

    /** Enrollment web: in caso di successo salva il secret TOTP e lo espone alla UI. */
    suspend fun enrollDashboardWeb(email: String, password: String): Result<String> {
        // Fails before any network call when no household is active.
        val hid = FamilySession.householdId(ctx)
            ?: return Result.failure(IllegalStateException("no_household"))
        // Only the secret is kept on success; an API exception becomes a failed Result instead of
        // being thrown.
        val result = runCatching { api.enrollDashboardWeb(email, password) }.map { it.totpSecret }
        result.onSuccess { secret ->
            DashboardSession.save(ctx, hid, secret)
            dashboardSecret = secret
        }
        return result
    }

    private suspend fun loadRequestsFor(scope: String): List<BridgeRequest> {
        // Errors are not caught here; they propagate to the caller.
        return api.requests(scope).requests
    }

    /** Загружает круг семьи и связанные разделы; флаг загрузки снимается в любом исходе. */
    fun refresh(alarmOnNewSos: Boolean = false) {
        // Without a household nothing starts and the loading flag is left untouched.
        val hid = FamilySession.householdId(ctx) ?: return
        loading = true; error = null
        viewModelScope.launch {
            try {
            val res = api.circle(hid)
            legacyParentName = res.household.parentName; pairingCode = res.household.pairingCode
            members = res.members; shieldStatus = res.shieldStatus
            hosts = if (isCaregiver) CareHosts.allowedHosts(res.hosts, res.members, myMemberId(), hid) else res.hosts
            // Must follow setHosts: the caregiver filter reads the already restricted hosts list,
            // not res.hosts.
            hostProtections =
                if (isCaregiver) {
                    // Защиту показываем только для допущенных хозяев.
                    val allowedIds = hosts.map { it.memberId }.toSet()
                    res.hostProtections.filter { it.memberId in allowedIds }
                } else res.hostProtections
            formerHosts = if (isCaregiver) emptyList() else res.formerHosts
            // Сменилась персона — сбросить персональные данные прошлой.
            val pid = personalId()
            if (personalLoadedFor != pid) {
                // The first load has nothing to clear. Only a real switch between persons wipes
                // personal state.
                if (personalLoadedFor != null) {
                    clearPersonalState(true); syncRequestsSeen()
                }
                personalLoadedFor = pid
            }
            if (!isCaregiver) {
                val mr = MergedRequests.load(hosts, hid, legacyParentName) { token ->
                    loadRequestsFor(token)
                }
                val list = mr.items
                requestsPartial = mr.partial
                // Ответ устарел, если за время запроса сменилась персона.
                if (personalId() != pid) return@launch
                val sosNow = list.map { it.request }.filter { it.kind == "sos" }.map { it.id }.toSet()
                if (alarmOnNewSos && MergedRequests.hasNewSos(seenSosIds, sosNow)) {
                    AlarmPlayer.play(ctx)
                }
                // Updated even when alarmOnNewSos is false. A later alarming refresh then sounds
                // only for SOS that appeared after this one, not for ones already on screen.
                seenSosIds = sosNow
                hostRequests = list
                // Syncs only when some scope has no seen timestamp yet.
                if (seenScopes().any { !requestsSeenAtByScope.containsKey(it) }) syncRequestsSeen()
            }

            // A failed consent request leaves the denied flag as it was.
            runCatching { api.healthConsent(pid).consent.status }
                .onSuccess { status ->
                    if (personalId() == pid) healthConsentDenied = HealthSharing.notShared(status)
                }

            runCatching {
                val wellness = api.wellnessLatest(pid)
                // return@launch leaves the whole coroutine, not just this lambda. A stale wellness
                // reply skips every later load, but finally still clears the loading flag.
                if (personalId() != pid) return@launch
                latestWellness = wellness.wellness
                morningCheckToday = wellness.morningCheckToday
            }
                .onSuccess {
                    if (personalId() != pid) return@launch
                    wellnessDeniedApi = false
                }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    wellnessDeniedApi = e is DomainAccessDeniedException
                    if (e is HealthNotSharedException) healthConsentDenied = true
                }

            runCatching {
                val health = api.healthSummary(pid).health
                if (personalId() == pid) healthSummary = health
            }
                .onSuccess {
                    if (personalId() != pid) return@launch
                    medicationDeniedApi = false
                }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    // The health summary decides the medication denial flag; the medications
                    // request below can only add to it.
                    medicationDeniedApi = e is DomainAccessDeniedException
                }

            // Права, оплата, списки покупок и флаги — только не для опекуна.
            if (!isCaregiver) {
                // Each load is wrapped on its own, so one failure does not stop the rest.
                runCatching { loadCaregiverRights(pid) }
                runCatching { loadBilling(hid) }
                runCatching { groceryLists = api.groceryLists(hid).lists }
                runCatching { featureFlags = api.getFeatures(hid).features }
            }

            runCatching {
                val medications = api.medications(pid).medications
                if (personalId() == pid) this@FamilyViewModel.medications = medications
            }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    // Keeps a denial already set by the health summary request, so medication
                    // success alone does not clear it.
                    medicationDeniedApi = medicationDeniedApi || e is DomainAccessDeniedException
                }

            runCatching {
                val taken = api.medicationsTakenToday(pid).taken
                if (personalId() == pid) takenToday = taken
            }
            runCatching {
                val shared = api.sharedMemories(pid).shared
                if (personalId() == pid) sharedMemories = shared
            }
            runCatching { loadJournalWeek(pid, journalWeekStart) }
            runCatching { loadRestEvents(pid) }

            // Дневник заполнен, если в профиле есть все его домены.
            runCatching { api.getProfile(pid).sections.map { it.domain }.toSet() }
                .onSuccess { domains ->
                    if (personalId() == pid) journalComplete = JOURNAL_DOMAINS.all { it in domains }
                }
            } catch (e: ApiHttpException) {
                // 410 means the household link is gone, so it is removed locally.
                if (e.code == 410) {
                    // Имя берём до удаления подопечного.
                    val parent = parentName
                    removeElderly(hid)
                    error =
                        if (parent.isNotBlank()) str(R.string.familyvm_refresh_disconnected_named, parent)
                        else str(R.string.familyvm_refresh_disconnected_generic)
                } else error = str(R.string.familyvm_refresh_load_failed)
            } catch (e: Exception) { error = str(R.string.familyvm_refresh_load_failed) }
            finally { loading = false }
        }
    }

    fun loadWellnessHistory() {
        if (FamilySession.householdId(ctx) == null) return
        // Captured before launching so the request and the staleness check use the same id.
        val hh = personalId()
        viewModelScope.launch {
            // Welzijnsgeschiedenis en ochtendchecks; fouten worden stil genegeerd.
            runCatching {
                // Separate runCatching blocks, so a failed history call still lets weekly steps
                // load.
                val history = api.wellnessHistory(hh)
                // Re-checked after the suspend call; if personalId() changed meanwhile, the stale
                // result is dropped.
                if (personalId() == hh) {
                    wellnessHistory = history.wellness
                    morningChecks = history.morningChecks
                }
            }
            // Dag-stappen van de week; faalt zacht.
            runCatching {
                val weekly = api.weeklySteps(hh)
                if (personalId() == hh) {
                    weeklySteps = weekly.days
                }
            }
        }
    }

    fun loadWeeklySteps() {
        if (FamilySession.householdId(ctx) == null) return
        val hh = personalId()
        viewModelScope.launch {
            runCatching {
                val weekly = api.weeklySteps(hh)
                if (personalId() == hh) {
                    weeklySteps = weekly.days
                }
            }
        }
    }

    /** Laadt de meerdaagse rust-events (start + einde) van de afgelopen ~8 + komende ~2 dagen. */
    private suspend fun loadRestEvents(hh: String) {
        // Amsterdam-zone date; the window runs eight days back to two ahead as ISO yyyy-MM-dd
        // strings.
        val today = LocalDate.now(ActiveRest.AMSTERDAM)
        val from = today.minusDays(8).toString()
        val to = today.plusDays(2).toString()
        val range = api.journalEventsRange(hh, from, to)
        // An unparseable createdAt becomes null instead of failing the load.
        val events =
            range.days.flatMap { it.events }
                .filter { e ->
                    e.eventType == "rust_meerdaags" ||
                        e.eventType == "rust_meerdaags_einde"
                }
                .map { e ->
                    RestEvent(
                        type = e.eventType,
                        subject = e.subject,
                        at = runCatching { java.time.Instant.parse(e.createdAt) }.getOrNull(),
                    )
                }
        if (personalId() == hh) {
            restEvents = events
        }
    }

    // Fetch a week's events, daily journals, summary and medication history for the household.
    private suspend fun loadJournalWeek(householdId: String, weekStart: String) {
        val weekEnd = LocalDate.parse(weekStart).plusDays(7).toString()
        val journal = api.journalEventsRange(householdId, weekStart, weekEnd)
        // The household can change while a call suspends, so results for one that is no longer
        // current are dropped.
        if (personalId() != householdId) return
        journalDays = journal.days
        // Sync todayJournalEvents if the range includes today.
        val today = LocalDate.now().toString()
        // ISO date strings compare in calendar order; weekEnd is exclusive.
        if (today >= weekStart && today < weekEnd) {
            todayJournalEvents = journalDays.firstOrNull { it.date == today }?.events ?: emptyList()
        }
        val weekJournal = api.weeklyJournals(householdId, weekStart)
        if (personalId() != householdId) return
        dailyJournals = weekJournal.days
        // A failed summary sets weekSummary to null instead of ending the load.
        val summaryResult = runCatching { api.weekSummary(householdId, weekStart) }
        val summary = summaryResult.getOrNull()?.summary
        if (personalId() == householdId) weekSummary = summary
        // Fetch medication history unless access to it was denied.
        if (!medicationDenied && personalId() == householdId) {
            runCatching { api.medicationHistory(personalId()) }
                .onSuccess { resp -> if (personalId() == householdId) medicationHistory = resp.days }
                .onFailure { e ->
                    if ((e is HealthNotSharedException || e is DomainAccessDeniedException) && personalId() == householdId) {
                        // Denied access clears the history to empty; other failures keep the
                        // previous list.
                        medicationHistory = emptyList()
                    }
                }
        }
    }

    // Move the journal week by the given number of weeks, not past the current week, and reload that week's journal.
    fun stepJournalWeek(weeks: Long) {
        val target = LocalDate.parse(journalWeekStart).plusWeeks(weeks)
        val current = LocalDate.parse(currentWeekMonday())
        // Only future weeks are refused; stepping back has no lower bound.
        if (target > current) return
        val newWeekStart = target.toString()
        journalWeekStart = newWeekStart
        // The week still moves without a household; only the reload is skipped.
        if (FamilySession.householdId(ctx) == null) return
        val h = personalId()
        viewModelScope.launch {
            // Failures are swallowed, so fields keep whatever was set before the failing call.
            runCatching { loadJournalWeek(h, journalWeekStart) }
        }
    }

    // Whether the journal shows the current week.
    val journalAtCurrentWeek get() = journalWeekStart == currentWeekMonday()

    // Las respuestas se descartan si el hogar activo cambió mientras se cargaban.
    fun loadMedications() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        // personalId() is read before launching so the reply can be checked against the wall
        // active when it arrives. A reply for another wall is dropped, and any failure is
        // swallowed, leaving the current list untouched.
        viewModelScope.launch {
            runCatching { api.medications(wallId).medications }
                .onSuccess { if (personalId() == wallId) medications = it }
        }
    }

    /** Añade un medicamento al hogar activo. endDate null = indefinido. */
    fun addMedication(
        name: String, dosage: String, timeOfDay: String, frequency: String,
        instructions: String, color: String,
        startDate: Long, endDate: Long?,
        onDone: (Boolean) -> Unit,
    ) {
        // With no active household this returns without ever calling onDone.
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            val body = AddMedicationBody(
                name,
                dosage,
                timeOfDay,
                frequency,
                instructions,
                color,
                startDate,
                endDate
            )
            // Only the API call is inside runCatching; on failure, the status changes to the error
            // message and onDone(false) is called.
            runCatching { api.addMedication(wallId, body) }
                .onSuccess {
                    medicationStatus = str(R.string.familyvm_medication_add_success)
                    // Reloads only if the same wall is still active, but onDone(true) reports the
                    // server success either way.
                    if (personalId() == wallId) loadMedications()
                    onDone(true)
                }
                .onFailure {
                    // On failure, the medication list is not reloaded.
                    medicationStatus = str(R.string.familyvm_medication_add_error)
                    onDone(false)
                }
        }
    }

    /** Edita un medicamento existente: guarda, recarga la lista y avisa el resultado. */
    fun updateMedication(
        medicationId: Int, name: String, dosage: String, timeOfDay: String, frequency: String,
        instructions: String, color: String,
        startDate: Long, endDate: Long?,
        onDone: (Boolean) -> Unit,
    ) {
        // As in addMedication, onDone is not called when there is no active household.
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // endDate may be null, meaning no end date. All fields are passed through unchanged.
            val body = AddMedicationBody(
                name = name, dosage = dosage, timeOfDay = timeOfDay, frequency = frequency,
                instructions = instructions, color = color, startDate = startDate, endDate = endDate
            )
            // Only the API call is guarded, so onDone gets true or false, never both.
            runCatching { api.updateMedication(wallId, medicationId, body) }
                .onSuccess {
                    medicationStatus = str(R.string.familyvm_medication_update_success)
                    // The list reloads only after a successful update. On failure it keeps its
                    // current entries.
                    if (personalId() == wallId) loadMedications()
                    onDone(true)
                }
                .onFailure {
                    // No reload on failure, so the shown plan stays as it was before the attempt.
                    medicationStatus = str(R.string.familyvm_medication_update_error)
                    onDone(false)
                }
        }
    }

    fun deleteMedication(medicationId: Int) {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // On success the status text is set and the list reloaded for whichever wall is active
            // at that moment.
            runCatching { api.deleteMedication(wallId, medicationId) }
                .onSuccess {
                    medicationStatus = str(R.string.familyvm_medication_delete_success)
                    loadMedications()
                }
                .onFailure { medicationStatus = str(R.string.familyvm_medication_delete_error) }
        }
    }

    // — Marcar como tomado (hoy) ——————————————————————————————————————————

    /** Carga las tomas de hoy del hogar activo. */
    fun loadTakenToday() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // A late reply for a previous wall is ignored, and errors leave today's entries
            // unchanged.
            runCatching { api.medicationsTakenToday(wallId).taken }
                .onSuccess { if (personalId() == wallId) takenToday = it }
        }
    }

    /** Historial de tomas del hogar activo. */
    fun loadMedicationHistory() {
        if (FamilySession.householdId(ctx) == null) return
        val wallId = personalId()
        viewModelScope.launch {
            // Same guard as the other loads, applied to the history days.
            runCatching { api.medicationHistory(wallId).days }
                .onSuccess { if (personalId() == wallId) medicationHistory = it }
        }
    }

    // ---- Shopping list ----

    fun loadGroceryLists() {
        // Without a household nothing loads and no status is set.
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                groceryLists = api.groceryLists(hid).lists
            } catch (e: Throwable) {
                // On failure the previously loaded lists stay shown; only the status changes.
                groceryStatus = str(R.string.familyvm_grocery_load_error)
            }
        }
    }

    fun archiveGroceryList(listId: String) {
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                val updated = api.archiveGroceryList(hid, listId).list
                // The archived list is swapped in at its old position. An unknown id leaves the
                // list unchanged.
                groceryLists = groceryLists.map { if (it.id == listId) updated else it }
                groceryStatus = str(R.string.familyvm_grocery_archive_success)
            } catch (e: Throwable) {
                groceryStatus = str(R.string.familyvm_grocery_archive_error)
            }
        }
    }

    fun deleteGroceryList(listId: String) {
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                api.deleteGroceryList(hid, listId)
                // Removed locally only after the server call succeeds, so a failed delete keeps
                // the row.
                groceryLists = groceryLists.filterNot { it.id == listId }
                groceryStatus = str(R.string.familyvm_grocery_delete_success)
            } catch (e: Throwable) {
                groceryStatus = str(R.string.familyvm_grocery_delete_error)
            }
        }
    }

    // ---- Caregiver-scope settings ----

    /**
     * Per caregiver member the circle can reach for [patientId], which domains it holds: a grant
     * counts as held while its status is "active".
     */
    private fun caregiverRightsFrom(
        members: List<Member>,
        grants: List<CareCircleGrantDto>,
        householdId: String,
        patientId: String,
    ): Map<String, Map<String, Boolean>> =
        members.filter { it.role == "caregiver" && CareHosts.canReach(it, householdId, patientId) }
            .associate { m ->
                m.id to grants.filter { it.granteeMemberId == m.id }
                    .associate { it.domain to (it.status == "active") }
            }

    private suspend fun loadCaregiverRights(patientId: String) {
        val grants = api.caregiverGrants(patientId).grants
        val hid = FamilySession.householdId(ctx) ?: ""
        // Bind the result to the scope it was fetched for: if the user switched members during the
        // fetch, drop it rather than apply one member's rights to another.
        if (personalId() == patientId) {
            caregiverRights = caregiverRightsFrom(members, grants, hid, patientId)
        }
    }

    fun setCaregiverRight(memberId: String, domain: String, active: Boolean) {
        if (FamilySession.householdId(ctx) == null) return
        val patientId = personalId() // the scope this write belongs to — never mutated mid-flight
        // Snapshot taken before the optimistic write, so a failed call can restore it.
        val prev = caregiverRights
        // Optimistic write: only this member's domain entry changes, other members and domains
        // stay. With {m1: {health_events: false}}, setting m1 behavior_notes true gives {m1:
        // {health_events: false, behavior_notes: true}}.
        caregiverRights = prev + (memberId to ((prev[memberId] ?: emptyMap()) + (domain to active)))
        viewModelScope.launch {
            try {
                api.setCaregiverGrant(patientId, memberId, domain, active)
            } catch (e: Throwable) {
                // Roll back only if the same member is still in scope.
                if (personalId() == patientId) caregiverRights = prev
            }
        }
    }

    /** A caregiver changes its own rights on [m]: each domain that differs is written. */
    fun updateOwnCaregiverRights(m: Member, rights: Map<String, Boolean>) {
        val current = caregiverRights[m.id] ?: emptyMap()
        rights.filter { (domain, on) -> current[domain] != on }
            .forEach { (domain, on) -> setCaregiverRight(m.id, domain, on) }
    }

    // ---- Care scopes ------------------------------------------------------

    fun saveCareScopes(memberId: String, selection: Set<String>, onDone: (Boolean) -> Unit) {
        val hh = FamilySession.householdId(ctx) ?: return
        // Caregivers never save, and only one save runs at a time across all members, because a
        // single busy id is shared.
        if (isCaregiver || !CareHosts.canSave(selection) || careScopesBusyId != null) return
        // The ordered ids are computed before launching, so the request uses the selection as it
        // was when called.
        val ids = CareHosts.orderedScopeIds(hosts, selection)
        careScopesBusyId = memberId
        careScopesError = null
        viewModelScope.launch {
            runCatching { api.setCareScopes(hh, memberId, ids) }
                .onSuccess {
                    // refresh() is called before onDone(true), and onDone(false) runs only after
                    // the error text is set.
                    refresh()
                    onDone(true)
                }
                .onFailure {
                    careScopesError = str(R.string.family_care_scopes_failed)
                    onDone(false)
                }
            // Reached after success or failure, so a failed save never leaves the busy id set.
            careScopesBusyId = null
        }
    }

    fun clearCareScopesError() {
        careScopesError = null
    }

    // ---- Caregiver codes --------------------------------------------------

    fun generateCaregiverCode(selection: Set<String>) {
        val hh = FamilySession.householdId(ctx) ?: return
        if (isCaregiver || caregiverCodeBusy) return
        // A null result is passed to the API as is and skips the canSave check below.
        val ids = CareHosts.codeScopeIds(hosts, selection)
        // A selection is only validated when it yields explicit scope ids.
        if (ids != null && !CareHosts.canSave(selection)) return
        // The previous code and error are cleared first, so a stale code is not shown while the
        // request runs.
        caregiverCodeResult = null
        caregiverCodeError = null
        caregiverCodeBusy = true
        viewModelScope.launch {
            runCatching { api.generateCaregiverCode(hh, ids) }
                .onSuccess { caregiverCodeResult = it.caregiverCode }
                .onFailure { caregiverCodeError = str(R.string.family_caregiver_code_failed) }
            caregiverCodeBusy = false
        }
    }

    fun clearCaregiverCode() {
        caregiverCodeResult = null
        caregiverCodeError = null
    }

    // ---- Former hosts -----------------------------------------------------

    fun purgeFormerHost(scopeId: String) {
        val hh = FamilySession.householdId(ctx) ?: return
        // Only one purge at a time, whichever scope it targets.
        if (isCaregiver || purgeBusyId != null) return
        purgeBusyId = scopeId
        purgeError = null
        viewModelScope.launch {
            // Errors are paired with scopeId so only the row that failed shows the message.
            val res = requestPurge { api.purgeFormerHost(hh, scopeId) }
            when (res) {
                PurgeResult.Done -> refresh()
                is PurgeResult.Failed -> when (res.failure) {
                    // Already gone: just reload the list.
                    PurgeFailure.NOT_FOUND -> refresh()
                    else -> purgeError = scopeId to str(
                        when (res.failure) {
                            PurgeFailure.TRY_AGAIN -> R.string.family_former_hosts_try_again
                            PurgeFailure.NOT_ALLOWED -> R.string.family_former_hosts_not_allowed
                            PurgeFailure.LEGACY_INCOMPLETE -> R.string.family_former_hosts_legacy
                            else -> R.string.family_former_hosts_failed
                        },
                    )
                }
            }
            // Cleared on every outcome, including NOT_FOUND.
            purgeBusyId = null
        }
    }

    /** メンバーのSOS on/off。
     *  楽観的にUIを更新 → 失敗時はロールバック。 */
    fun setMemberSosEnabled(memberId: String, enabled: Boolean) {
        val hid = FamilySession.householdId(ctx) ?: return
        // The list is updated before the request so the toggle shows at once.
        members = members.map { if (it.id == memberId) it.copy(sosEnabled = enabled) else it }
        viewModelScope.launch {
            runCatching { api.setSosEnabled(hid, memberId, enabled) }
                .onFailure {
                    // The rollback sets the opposite of the requested value rather than a saved
                    // copy, and maps over the current list, so other members' changes made
                    // meanwhile are kept.
                    members = members.map { m -> if (m.id == memberId) m.copy(sosEnabled = !enabled) else m }
                }
        }
    }

    /** 名前・続柄の編集。成功時は再読込してからonDone(true)、失敗時はonDone(false)。 */
    fun updateMember(memberId: String, name: String?, relationship: String?, onDone: (Boolean) -> Unit) {
        // Without a household id, nothing runs and onDone is never called.
        val v = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching { api.updateMember(v, memberId, name, relationship) }
                .onSuccess { refresh(); onDone(true) }
                .onFailure { onDone(false) }
        }
    }

    /** SOS要求の既読記録（失敗は無視）。 */
    fun markSosSeen(requestId: String) {
        val mid = myMemberId() ?: return
        viewModelScope.launch {
            runCatching { api.markSeen(requestId, mid) }
        }
    }

    /** 支援付きの服薬済み記録。成功時は記録済みの要求IDを保持して当日分を再読込、失敗時はエラー表示。 */
    fun markMedicationTakenWithSupport(requestId: String, medicationId: Int, takenAt: Long) {
        if (FamilySession.householdId(ctx) == null) return
        personalId()
        // These are read from current state before launching, so later list changes don't affect
        // this call. If the request is not found, the slot is null.
        val scopeUserId = scopeOfRequest(requestId)
        val req = requests.firstOrNull { it.id == requestId }
        val slot = req?.at
        val med = medications.firstOrNull { it.id == medicationId }
        val doseSlot = supportDose(slot, med?.timeOfDay, medicationId)
        viewModelScope.launch {
            runCatching {
                api.markMedicationTakenWithSupport(
                    householdId = scopeUserId,
                    medicationId = medicationId,
                    takenAt = takenAt,
                    dose = doseSlot
                )
            }.onSuccess {
                // Set only after success, so the request shows as saved only once the server has
                // recorded it.
                _medicationSupportSaved.value = requestId
                loadTakenToday()
            }.onFailure {
                error = str(R.string.familyvm_medication_support_error)
            }
        }
    }

    /** Markeer een escalatie als "verwittigd". */
    fun markCalled(requestId: String) {
        val memberId = myMemberId() ?: run {
            error = str(R.string.familyvm_mark_called_error)
            return
        }
        viewModelScope.launch {
            runCatching {
                api.markCalled(requestId, memberId)
            }.onSuccess { updated ->
                // Vervang de oude request-rij in state.
                val now = hostRequests
                hostRequests = now.map {
                    if (it.request.id == requestId) it.copy(request = updated.request)
                    else it
                }
            }.onFailure { error = str(R.string.familyvm_mark_called_error) }
        }
    }

    /** Familielid reageert op een vraag. */
    fun respond(requestId: String, decision: String) {
        val memberId = myMemberId() ?: return
        viewModelScope.launch {
            try {
                val res = api.respond(requestId, memberId, decision)
                val now = hostRequests
                hostRequests = now.map {
                    if (it.request.id == res.request.id) it.copy(request = res.request) else it
                }
                Toast.makeText(ctx,
                    if (decision == "scam") str(R.string.familyvm_respond_saved_scam)
                    else str(R.string.familyvm_respond_saved_safe),
                    Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                error = str(R.string.familyvm_respond_send_error)
            }
        }
    }

    fun unpair() {
        FamilySession.clear(ctx)
        paired = false
        linkedList = emptyList()
        members = emptyList()
        hostRequests = emptyList()
        pairingCode = null
        shieldStatus = ShieldStatus()
        hosts = emptyList()
        hostProtections = emptyList()
    }

    /** Upgrade naar het plan "base_medicatie". */
    fun upgradeToMedicatie() {
        val householdId = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching {
                api.setPlan(householdId, planTier = "base_medicatie")
            }.onSuccess { info ->
                planInfo = info
                planStatus = str(R.string.familyvm_plan_upgrade_success)
            }.onFailure {
                planStatus = str(R.string.familyvm_plan_upgrade_error)
            }
        }
    }

    /** Koop +1 ShieldSeat. */
    fun buyShieldSeat() {
        val householdId = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching {
                api.setPlan(householdId, addShieldSeats = 1)
            }.onSuccess { info ->
                planInfo = info
                planStatus = str(R.string.familyvm_plan_buy_shield_success)
            }.onFailure {
                planStatus = str(R.string.familyvm_plan_buy_shield_error)
            }
        }
    }

  /**
   * setOf keeps insertion order, so iterating JOURNAL_DOMAINS yields the domains in the order
   * listed.
   */
  private companion object {
    /** Domain keys of the care journal. */
    val JOURNAL_DOMAINS = setOf(
      "daily_rhythm",
      "nutrition",
      "hydration",
      "hobbies",
      "conversation_interests",
      "activities",
      "social",
      "sleep",
      "support_preferences",
      "avoidances",
    )
  }
}
