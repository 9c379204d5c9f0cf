package com.pritevo.app.family.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.ShieldStatus
import kotlinx.coroutines.launch

class FamilyViewModel(application: Application) : AndroidViewModel(application) {
    private val ctx = getApplication<Application>()

    private companion object {
        val JOURNAL_DOMAINS: Set<String> = emptySet()
    }

    /** Markeer een escalatie als "verwittigd". */
    fun markCalled(requestId: String) {
        val memberId = myMemberId() ?: run {
            setError(str(R.string.familyvm_mark_called_error))
            return
        }
        viewModelScope.launch {
            runCatching {
                getApi().markCalled(requestId, memberId)
            }.onSuccess { updated ->
                // Vervang de oude request-rij in state.
                val now = getHostRequests()
                setHostRequests(now.map {
                    if (it.request.id == requestId) it.copy(request = updated.request)
                    else it
                })
            }.onFailure { setError(str(R.string.familyvm_mark_called_error)) }
        }
    }

    /** Familielid reageert op een vraag. */
    fun respond(requestId: String, decision: String) {
        val memberId = myMemberId() ?: return
        viewModelScope.launch {
            try {
                val res = getApi().respond(requestId, memberId, decision)
                val now = getHostRequests()
                setHostRequests(now.map {
                    if (it.request.id == res.request.id) it.copy(request = res.request) else it
                })
                Toast.makeText(ctx,
                    if (decision == "scam") str(R.string.familyvm_respond_saved_scam)
                    else str(R.string.familyvm_respond_saved_safe),
                    Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                setError(str(R.string.familyvm_respond_send_error))
            }
        }
    }

    fun unpair() {
        FamilySession.clear(ctx)
        setPaired(false)
        setLinkedList(emptyList())
        setMembers(emptyList())
        setHostRequests(emptyList())
        setPairingCode(null)
        setShieldStatus(ShieldStatus())
        setHosts(emptyList())
        setHostProtections(emptyList())
    }

    /** Upgrade naar het plan "base_medicatie". */
    fun upgradeToMedicatie() {
        val householdId = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching {
                getApi().setPlan(householdId, planTier = "base_medicatie")
            }.onSuccess { info ->
                setPlanInfo(info)
                setPlanStatus(str(R.string.familyvm_plan_upgrade_success))
            }.onFailure {
                setPlanStatus(str(R.string.familyvm_plan_upgrade_error))
            }
        }
    }

    /** Koop +1 ShieldSeat. */
    fun buyShieldSeat() {
        val householdId = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching {
                getApi().setPlan(householdId, addShieldSeats = 1)
            }.onSuccess { info ->
                setPlanInfo(info)
                setPlanStatus(str(R.string.familyvm_plan_buy_shield_success))
            }.onFailure {
                setPlanStatus(str(R.string.familyvm_plan_buy_shield_error))
            }
        }
    }

}
