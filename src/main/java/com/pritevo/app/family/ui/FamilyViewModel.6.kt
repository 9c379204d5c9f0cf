package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.net.HostInviteResult
import com.pritevo.app.net.HostRemoval
import com.pritevo.app.net.HostRemoveFailure
import com.pritevo.app.net.HostRemoveResult
import com.pritevo.app.net.requestHostInvite
import com.pritevo.app.net.requestHostRemoval
import com.pritevo.app.ui.message
import kotlinx.coroutines.launch

class FamilyViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application

    var hostInviteCode by mutableStateOf<String?>(null)
        private set
    var hostInviteBusy by mutableStateOf(false)
        private set
    var hostInviteError by mutableStateOf<String?>(null)
        private set
    var hostRemoveBusyId by mutableStateOf<String?>(null)
        private set
    var hostRemoveError by mutableStateOf<Pair<String, String>?>(null)
        private set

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
                FamilySession.LinkedElderly(res.household.id, res.member.id, res.household.parentName,
                    res.deviceToken ?: "", res.member.role)
                FamilySession.save(ctx, res.member.id, res.household.id, res.household.parentName,
                    res.deviceToken, res.member.role)
                linkedList = FamilySession.allLinked(ctx)
                activeHouseholdId = res.household.id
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
            try {
                val res = api.redeem(code, name, relationship)
                FamilySession.save(ctx, res.member.id, res.household.id, res.household.parentName,
                    res.deviceToken, res.member.role)
                linkedList = FamilySession.allLinked(ctx)
                onDone(true)
            } catch (e: Exception) {
                error = pairingErrorMessage(e)
                onDone(false)
            }
        }
    }
}
