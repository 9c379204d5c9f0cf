package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import kotlinx.coroutines.launch

/**
 * Family hub state for the household stored in
 * [com.pritevo.app.family.data.FamilySession].
 */
class FamilyViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Application = application

    // ---- Care scopes ------------------------------------------------------

    /** Member whose care scopes are being saved, or null. */
    var careScopesBusyId by mutableStateOf<String?>(null)
        private set
    /** Inline error text for the last care-scope save, or null. */
    var careScopesError by mutableStateOf<String?>(null)
        private set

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

    var caregiverCodeResult by mutableStateOf<String?>(null)
        private set
    var caregiverCodeError by mutableStateOf<String?>(null)
        private set
    var caregiverCodeBusy by mutableStateOf(false)
        private set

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

    /** Former host scope being purged, or null. */
    var purgeBusyId by mutableStateOf<String?>(null)
        private set
    /** Scope id paired with the error text of its last failed purge, or null. */
    var purgeError by mutableStateOf<Pair<String, String>?>(null)
        private set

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

    private companion object {
        val JOURNAL_DOMAINS: Set<String> =
            setOf(JournalDomain.JOURNAL, JournalDomain.EVENTS)
    }
}
