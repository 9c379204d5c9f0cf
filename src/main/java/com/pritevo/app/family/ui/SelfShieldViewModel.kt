/*
 * This view model lets the phone enroll itself as a protected account, and exposes the connection
 * state, pairing code and the circle's non-parent members as Compose state. protectMyself creates
 * a household through NareaApi, saves the returned ids and token in HouseholdSession, and puts the
 * new token into both API clients. It then loads the circle, registers a push token and reports
 * the shield state. Later calls read the household id back from HouseholdSession and do nothing if
 * none is stored.
 */
package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.net.Member
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.NoSeatsAvailableException
import com.pritevo.app.shield.NotificationShieldService
import com.pritevo.app.shield.canonicalLabel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * State for protecting this phone itself and showing the circle it belongs to.
 */
class SelfShieldViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Both clients start with the token stored when the view model is built; protectMyself
     * replaces it after enrollment.
     */
    private val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
    private val familyApi = FamilyApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
    private val ctx = app

    /**
     * These start from HouseholdSession and only protectMyself changes them afterwards.
     */
    var connected by mutableStateOf(HouseholdSession.isConnected(app))
        private set
    var pairingCode by mutableStateOf(HouseholdSession.pairingCode(app))
        private set
    var members by mutableStateOf<List<Member>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set

    /** Is the notification shield enabled on this device? */
    fun shieldGranted(): Boolean = NotificationShieldService.isEnabled(ctx)

    init {
        // Loads only if already connected; otherwise protectMyself loads the circle once
        // enrollment succeeds.
        if (connected) loadCircle()
    }

    fun loadCircle() {
        val id = HouseholdSession.householdId(ctx) ?: return
        viewModelScope.launch {
            // Parent members are dropped, and any failure is swallowed, so the previous list
            // stays.
            runCatching { familyApi.circle(id) }.onSuccess { members = it.members.filter { m -> m.role != "parent" } }
        }
    }

    /** This phone becomes a protected account under the caller's own name. */
    fun protectMyself() {
        // A blank name counts as missing, and the method stops before any network call.
        val name = FamilySession.name(ctx)?.takeIf { it.isNotBlank() }
        if (name == null) { status = "Kon je naam niet vinden. Koppel eerst opnieuw."; return }
        // The sponsor comes from FamilySession, not HouseholdSession, and may be null.
        val sponsor = FamilySession.householdId(ctx)
        busy = true; status = null
        viewModelScope.launch {
            try {
                val res = api.createHousehold(name, sponsor)
                // Both clients need the new token before the calls below run, or those calls would
                // use the old one.
                api.deviceToken = res.deviceToken
                familyApi.deviceToken = res.deviceToken
                // This is saved before loadCircle because loadCircle reads the household id back
                // from HouseholdSession.
                HouseholdSession.save(ctx, res.household.id, res.household.pairingCode, res.parent.id, res.deviceToken)
                pairingCode = res.household.pairingCode
                connected = true
                loadCircle()
                registerPushToken(res.household.id, res.parent.id)
                // Report the current shield state right away.
                reportShieldStatusNow(res.household.id)
            } catch (_: NoSeatsAvailableException) {
                // This catch must come before the generic Exception catch, or the seats message
                // would never show.
                status = "Geen beschermingsplekken meer over. Koop een extra plek via Instellingen bij het account dat betaalt."
            } catch (_: Exception) {
                status = "Inschakelen mislukt. Probeer het opnieuw."
            } finally {
                // Runs on every outcome, so busy never stays true.
                busy = false
            }
        }
    }

    /** Re-reports the current shield status. */
    fun refreshShieldStatus() {
        val id = HouseholdSession.householdId(ctx) ?: return
        reportShieldStatusNow(id)
    }

    private fun reportShieldStatusNow(householdId: String) {
        // The shield state is read when this is called, before the coroutine starts.
        val armed = NotificationShieldService.isEnabled(ctx)
        val channels = if (armed) {
            // When enabled, every monitored channel's canonical label is sent. When disabled, an
            // empty list is sent.
            NotificationShieldService.MONITORED_CHANNELS.map { it.canonicalLabel() }
        } else emptyList()
        viewModelScope.launch {
            // Errors are ignored and there is no retry.
            runCatching { api.reportShieldStatus(householdId, armed, channels) }
        }
    }

    private fun registerPushToken(householdId: String, memberId: String) {
        viewModelScope.launch {
            runCatching {
                // Waits for the Firebase token. Any failure, here or in the registration, is
                // swallowed by runCatching.
                val token = FirebaseMessaging.getInstance().token.await()
                api.registerPushToken(householdId, memberId, token)
            }
        }
    }

    fun removeMember(memberId: String) {
        val id = HouseholdSession.householdId(ctx) ?: return
        busy = true; status = null
        viewModelScope.launch {
            try {
                api.removeMember(id, memberId)
                // Filters the local list instead of reloading the circle.
                members = members.filter { it.id != memberId }
                status = "Verwijderd."
            } catch (e: Exception) {
                // The payer case is detected by a substring in the exception message.
                status = if (e.message?.contains("cannot_remove_payer") == true) "De betaler kan niet verwijderd worden." else "Verwijderen mislukt."
            } finally {
                busy = false
            }
        }
    }
}
