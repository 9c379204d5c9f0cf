package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.dashboard.DashboardSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.BridgeRequest
import com.pritevo.app.family.net.HealthSummaryDto
import kotlinx.coroutines.launch

// This file shows part 7 of 15 of FamilyViewModel. It covers adding an elderly as caregiver,
// host selection, household switching, care pairing codes, the dashboard secret, and
// enrolment and request loading.
// Members used here and declared in other parts:
//   private val JOURNAL_DOMAINS: Set<String>
//   fun str(id: Int, vararg args: Any): String
//   fun getApi(): FamilyApi
//   fun setLinkedList(list: List<FamilySession.LinkedElderly>)
//   fun getLinkedList(): List<FamilySession.LinkedElderly>
//   private fun setActiveHouseholdId(s: String?)
//   fun getCanAddMore(): Boolean
//   private fun setCarePairingCodeResult(s: String?)
//   private fun setCarePairingCodeError(s: String?)
//   private fun setPaired(z: Boolean)
//   private fun setError(s: String?)
//   private fun setSelectedScopeId(s: String?)
//   fun personalId(): String?
//   private fun setJournalComplete(z: Boolean)
//   private fun setHosts(list: List<HostDto>)
//   private fun setHostRequests(list: List<HostRequest>)
//   private fun setRequestsPartial(z: Boolean)
//   fun getRequests(): List<BridgeRequest>
//   private fun setLatestWellness(report: WellnessReport?)
//   private fun setWellnessHistory(list: List<WellnessReport>)
//   private fun setHealthSummary(dto: HealthSummaryDto)
//   private fun setWellnessDeniedApi(z: Boolean)
//   private fun setHealthConsentDenied(z: Boolean)
//   private fun setMorningCheckToday(dto: MorningCheckDayDto?)
//   private fun setMorningChecks(list: List<MorningCheckDayDto>)
//   private fun setMedicationDeniedApi(z: Boolean)
//   private fun setWeeklySteps(list: List<DailyStepsDto>)
//   private fun setMedications(list: List<MedicationDto>)
//   internal fun setMedicationStatus(s: String?)
//   private fun setTakenToday(list: List<MedicationTakenEntry>)
//   private fun setMedicationHistory(list: List<MedicationHistoryDayDto>)
//   private fun setSharedMemories(list: List<SharedMemoryDto>)
//   private fun setJournalDays(list: List<JournalDay>)
//   private fun setTodayJournalEvents(list: List<JournalEvent>)
//   private fun setDailyJournals(list: List<DailyJournal>)
//   private fun setRestEvents(list: List<RestEvent>)
//   private fun setWeekSummary(summary: FamilyWeekSummary?)
//   fun syncRequestsSeen(l: Long = ...)
//   fun refresh(alarmOnNewSos: Boolean = false)
//   private fun setCaregiverRights(map: Map<String, Map<String, Boolean>>)
class FamilyViewModel(application: Application) : AndroidViewModel(application) {
    private var personalLoadedFor: String? = null
    private var seenSosIds: MutableSet<String>? = null
    private val ctx = application

    // Secret TOTP salvato dall'enrollment web.
    var dashboardSecret by mutableStateOf<String?>(null)
        private set

    fun addElderlyAsCaregiver(name: String, code: String, onDone: (Boolean) -> Unit) {
        if (!canAddMore) {
            // At the limit, no pairing call is made and onDone(false) runs synchronously.
            error = str(R.string.familyvm_add_elderly_caregiver_max_reached)
            onDone(false)
            return
        }
        viewModelScope.launch {
            // Any exception from the pairing call becomes false; error is not set on this path.
            val ok = runCatching { api.redeemCaregiver(code, name) }.isSuccess
            onDone(ok)
        }
    }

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

}
