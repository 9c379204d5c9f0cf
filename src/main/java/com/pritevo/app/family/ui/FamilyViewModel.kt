package com.pritevo.app.family.ui

import android.app.Application
import androidx.annotation.StringRes
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.pritevo.app.billing.PlayBilling
import com.pritevo.app.family.dashboard.DashboardSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.*
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.net.FeatureFlags
import com.pritevo.app.family.net.HealthSummaryDto
import com.pritevo.app.family.net.PlanInfo
import com.pritevo.app.family.net.PlayBillingInfo
import com.pritevo.app.family.net.ShieldStatus
import com.pritevo.app.family.net.SosLocation
import com.pritevo.app.family.push.PushEvents
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.TextToSpeechManager
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Pairs a request with the scope that holds it, so later calls on that request address the right
 * account.
 */
data class HostRequest(
  val request: CareRequestDto,
  /** The account id whose scope holds this request (host or receiver). */
  val scopeHostId: String,
  /** True when the request is on the caregiver's own incoming scope. */
  val incoming: Boolean,
)

/**
 * Screen state is held in Compose state objects, so reassigning a property recomposes whatever
 * reads it.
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
  var activeHouseholdId by mutableStateOf(FamilySession.householdId(ctx)); internal set

  /**
   * Re-read from the session store on every access rather than cached.
   */
  private val caregiverName get() = FamilySession.caregiverName(ctx)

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
    internal set
  /** Receiver view: the scope currently picked (which monitored account's data is shown). */
  var selectedScopeId by mutableStateOf("")
  var journalComplete by mutableStateOf(false); private set

  /** The freshly minted pairing code, or null. */
  var pairingCode by mutableStateOf<String?>(null)

  /**
   * Empty until the first successful load.
   */
  var members: List<FamilyMemberDto> by mutableStateOf(emptyList()); internal set
  var shieldStatus: ShieldStatus by mutableStateOf(ShieldStatus()); internal set
  var hostProtections: List<FamilyMemberDto> by mutableStateOf(emptyList()); internal set

  /**
   * Unlike most state here, this has a public setter.
   */
  var hosts: List<HostDto> by mutableStateOf(emptyList())
  /**
   * Publicly settable; [requests] is derived from it and updates with it.
   */
  var hostRequests: List<HostRequest> by mutableStateOf(emptyList())

  /** True when at least one care scope's list failed in the last refresh
   * — the request inbox is showing a partial set. */
  var requestsPartial by mutableStateOf(false); private set

  /** The plain requests of [hostRequests]. */
  val requests: List<CareRequestDto> by derivedStateOf { hostRequests.map { it.request } }
  /** Former hosts of this caregiver. */
  var formerHosts: List<HostDto> by mutableStateOf(emptyList())
  /** SOS alerts the user dismissed — stored locally. */
  var dismissedSosIds: Set<String> by mutableStateOf(FamilySession.dismissedSosIds(ctx))
    internal set

  /** Latest wellness check-in, or null. */
  var latestWellness: WellnessPingDto? by mutableStateOf(null); internal set
  /** Recent wellness check-ins. */
  var wellnessHistory: List<WellnessPingDto> by mutableStateOf(emptyList()); internal set
  var healthSummary: HealthSummaryDto by mutableStateOf(HealthSummaryDto()); internal set
  /** True when the backend denied this device's wellness fetch. */
  var wellnessDeniedApi by mutableStateOf(false); internal set
  /** True when health data consent is denied or missing. */
  var healthConsentDenied by mutableStateOf(false); internal set

  /** Today's morning-check status, or null if not yet checked in. */
  var morningCheckToday: Boolean? by mutableStateOf(null); internal set
  var morningChecks: List<MorningCheckDto> by mutableStateOf(emptyList()); internal set
  /** True when the backend denied this device's medication fetch. */
  var medicationDeniedApi by mutableStateOf(false); internal set

  var weeklySteps: List<StepDayDto> by mutableStateOf(emptyList()); internal set
  var medications: List<MedicationDto> by mutableStateOf(emptyList()); internal set
  var medicationStatus: MedicationStatusDto? by mutableStateOf(null); internal set
  var takenToday: List<MedicationLogDto> by mutableStateOf(emptyList()); internal set
  var medicationHistory: List<MedicationDoseDto> by mutableStateOf(emptyList()); internal set

  var planInfo: PlanInfo by mutableStateOf(PlanInfo()); internal set
  /** Play Billing catalog + owned purchase state. */
  var billing: PlayBillingInfo by mutableStateOf(PlayBillingInfo()); internal set

  /** Formatted prices from the Play catalog, keyed by product id. */
  private var playPrices: Map<String, String> by mutableStateOf(emptyMap())
  /** Cached Play product details. */
  private var playProducts: Map<String, ProductDetails> = emptyMap()
  /** Owned Play purchases. */
  private var ownedPurchases: List<Purchase> = emptyList()
  /**
   * Null until a plan status has been fetched.
   */
  var planStatus: PlanStatus? by mutableStateOf(null); internal set
  var groceryLists: List<GroceryListDto> by mutableStateOf(emptyList()); internal set
  var groceryStatus: GroceryStatus? by mutableStateOf(null); internal set
  var featureFlags: FeatureFlags by mutableStateOf(FeatureFlags()); internal set

  var sharedMemories: List<MemoryDto> by mutableStateOf(emptyList()); internal set

  /** Dates with journal notes. */
  var journalDays: List<String> by mutableStateOf(emptyList()); internal set

  /**
   * The history screen opens on the requests tab by default.
   */
  var historyTab: HistoryTab by mutableStateOf(HistoryTab.REQUESTS)
    internal set

  var todayJournalEvents: List<JournalEventDto> by mutableStateOf(emptyList()); internal set

  /** Per-day journal notes for the week in view. */
  var dailyJournals: List<DailyJournal> by mutableStateOf(emptyList()); internal set

  /** The Monday of the journal week in view. */
  var journalWeekStart: LocalDate by mutableStateOf(currentWeekMonday())
    internal set

  var restEvents: List<RestEventDto> by mutableStateOf(emptyList()); internal set

  /** Journal summary of the week in view. */
  var weekSummary: JournalWeekSummaryDto? by mutableStateOf(null); internal set

  /** True while a journal entry save is in flight. */
  var journalEntrySaving by mutableStateOf(false)
    internal set

  /** Non-null when the last journal entry operation failed. */
  var journalEntryError by mutableStateOf<String?>(null)
    internal set

  /** Per-scope last-seen timestamps. */
  var requestsSeenAtByScope: Map<String, Long> by mutableStateOf(emptyMap())
    internal set

  /**
   * Property initializers and this block run in declaration order, so the properties declared
   * below it are not yet initialized here. Anything called synchronously from this block must not
   * read them. On an unpaired device nothing loads until something else triggers it.
   */
  init {
    if (paired) {
      refresh()
      registerPushToken()
      viewModelScope.launch {
        // Every push event triggers a full refresh. The collector is tied to viewModelScope, so it
        // stops when this view model is cleared.
        PushEvents.events.collect { refresh() }
      }
    }
  }

  /**
   * The invite code, its error and its busy flag together describe one invite attempt.
   */
  var hostInviteCode by mutableStateOf<String?>(null)
    internal set
  var hostInviteError by mutableStateOf<String?>(null)
    internal set
  var hostInviteBusy by mutableStateOf(false)
    internal set

  /** Which host's removal is in flight, null when idle. */
  var hostRemoveBusyId by mutableStateOf<String?>(null)
    internal set
  var hostRemoveError by mutableStateOf<String?>(null)
    internal set

  /** The dashboard secret stored for the current household, or null. */
  var dashboardSecret by mutableStateOf<String?>(
    FamilySession.householdId(ctx)?.let { DashboardSession.secretFor(ctx, it) }
  )
    internal set

  /** Per-caregiver access rights, keyed by caregiver id. */
  var caregiverRights: Map<String, CaregiverRightsDto> by mutableStateOf(emptyMap())
    internal set
  /**
   * Holds the id of the caregiver whose scopes are being changed, and is null when idle.
   */
  var careScopesBusyId by mutableStateOf<String?>(null)
    internal set
  var careScopesError by mutableStateOf<String?>(null)
    internal set

  /** Caregiver code onboarding. */
  var caregiverCodeResult by mutableStateOf<String?>(null)
    internal set
  var caregiverCodeError by mutableStateOf<String?>(null)
    internal set
  var caregiverCodeBusy by mutableStateOf(false)
    internal set

  /**
   * Holds the id whose purge is in flight, and is null when idle.
   */
  var purgeBusyId by mutableStateOf<String?>(null)
    internal set
  var purgeError by mutableStateOf<String?>(null)
    internal set
  /** Result of the last medication-support change. Null = no change made. */
  var medicationSupportSaved by mutableStateOf<String?>(null)
    internal set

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
