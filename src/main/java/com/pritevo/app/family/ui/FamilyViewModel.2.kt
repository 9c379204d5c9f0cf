package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.family.net.DailyStepsDto
import com.pritevo.app.family.net.FormerHostDto
import com.pritevo.app.family.net.HealthSummaryDto
import com.pritevo.app.family.net.HostDto
import com.pritevo.app.family.net.HostProtectionsDto
import com.pritevo.app.family.net.MedicationDto
import com.pritevo.app.family.net.MedicationHistoryDayDto
import com.pritevo.app.family.net.MedicationTakenEntry
import com.pritevo.app.family.net.Member
import com.pritevo.app.family.net.MorningCheckDayDto
import com.pritevo.app.family.net.PlanInfo
import com.pritevo.app.family.net.PlayBillingInfo
import com.pritevo.app.family.net.ShieldStatus
import com.pritevo.app.family.net.WellnessReport
import com.pritevo.app.family.net.grants

/**
 * Holds family screen state as Compose snapshot state, so composables that read these properties
 * recompose when they change. Setters are private, so only this class writes them;
 * medicationStatus is the one exception.
 */
class FamilyViewModel(private val ctx: Application) : AndroidViewModel(ctx) {
    /**
     * Read from FamilySession once, when the view model is built. Later session changes show up
     * here only when this class assigns the property again.
     */
    var activeHouseholdId by mutableStateOf(FamilySession.activeHouseholdId(ctx))
        private set
    /** True when this device is the caregiver app. */
    val isCaregiver get() = FamilySession.isCaregiver(ctx)
    /** Whether one more linked profile fits under the allowed maximum. */
    val canAddMore: Boolean get() = linkedList.size < FamilySession.maxAllowed(ctx)
    /**
     * The code result and its error are kept in separate fields. Null in each means nothing has
     * been recorded yet.
     */
    var carePairingCodeResult by mutableStateOf<String?>(null)
        private set
    var carePairingCodeError by mutableStateOf<String?>(null)
        private set
    /**
     * Read from FamilySession once, at construction, like activeHouseholdId.
     */
    var paired by mutableStateOf(FamilySession.isPaired(ctx))
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** Legacy fallback display name; the selected host's name from [hosts]
     *  takes precedence (HostSelection.nameFor). */
    private var legacyParentName by mutableStateOf<String?>(null)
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

    var journalComplete by mutableStateOf(false)
        private set
    var pairingCode by mutableStateOf<String?>(null)
        private set
    var members by mutableStateOf<List<Member>>(emptyList())
        private set

    var shieldStatus by mutableStateOf<ShieldStatus?>(null)
        private set

    /** Per-host protections. */
    var hostProtections by mutableStateOf<List<HostProtectionsDto>>(emptyList())
        private set

    /** The user's hosts; drives the host picker. */
    var hosts by mutableStateOf<List<HostDto>>(emptyList())
        private set

    /** Requests together with the host they came from. */
    var hostRequests by mutableStateOf<List<HostRequest>>(emptyList())
        private set

    /** True when only part of the requests could be loaded. */
    var requestsPartial by mutableStateOf(false)
        private set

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

    /** Ids whose SOS has been dismissed. */
    var dismissedSosIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Latest wellness report, else null. */
    var latestWellness by mutableStateOf<WellnessReport?>(null)
        private set

    var wellnessHistory by mutableStateOf<List<WellnessReport>>(emptyList())
        private set

    var healthSummary by mutableStateOf<HealthSummaryDto?>(null)
        private set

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

    // Plan and Play billing state; `playPrices` maps Play product ids to prices.
    var planInfo by mutableStateOf<PlanInfo?>(null)
        private set
    var billing by mutableStateOf<PlayBillingInfo?>(null)
        private set
    /**
     * Starts as null, which is a different state from an empty map.
     */
    var playPrices by mutableStateOf<Map<String, String>?>(null)
        private set

}
