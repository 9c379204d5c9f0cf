package com.pritevo.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.net.Member
import com.pritevo.app.net.LocalPreferencesCache
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.UpdatePreferencesWorker
import com.pritevo.app.net.UserPreferences
import com.pritevo.app.shield.canonicalLabel
import com.pritevo.app.voice.VoiceGender
import com.pritevo.app.voice.VoicePreferences
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Settings: profile, voice and the family ("cirkel") connection. */
class SettingsViewModel(private val app: Application) : AndroidViewModel(app) {

    private val api = NareaApi()
    /**
     * Set at construction from the stored token, which may be absent until a join stores a new
     * one.
     */
    private val familyApi = FamilyApi().apply { deviceToken = HouseholdSession.deviceToken(app) }

    var name by mutableStateOf(Profile.name(app)); private set
    var voice by mutableStateOf(VoicePreferences.getOrDefault(app)); private set

    // Family connection
    var pairingCode by mutableStateOf(HouseholdSession.pairingCode(app)); private set
    var connected by mutableStateOf(HouseholdSession.isConnected(app)); private set
    var members by mutableStateOf<List<Member>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var status by mutableStateOf<String?>(null); private set
    // Host add-in: a short-lived invite for the circle screen.
    var hostInviteCode by mutableStateOf<String?>(null); private set
    var hostInviteError by mutableStateOf<String?>(null); private set
    var hostInviteBusy by mutableStateOf(false); private set
    // Error from the last host join attempt
    var joinError by mutableStateOf<String?>(null); private set

    // Caregiver pairing codes
    var caregiverCode by mutableStateOf<String?>(null); private set
    var caregiverCodeBusy by mutableStateOf(false); private set
    var carePairingCode by mutableStateOf<String?>(null); private set
    var carePairingCodeBusy by mutableStateOf(false); private set

    // AI preferences.
    // Initialized synchronously from the local cache so the settings screen never
    // flashes defaults while the network refresh is in flight. When no cache
    // exists yet we start with default UserPreferences and keep
    // prefsLoaded = false until the first network fetch completes.
    var aiPrefs by mutableStateOf(LocalPreferencesCache.get(app) ?: UserPreferences()); private set
    /**
     * Reads the cache a second time; true only when a cached copy existed, so a first run waits
     * for the network fetch.
     */
    var prefsLoaded by mutableStateOf(LocalPreferencesCache.get(app) != null); private set

    init {
        // Restore the device auth token into the API client before any call.
        HouseholdSession.deviceToken(app)?.let { api.deviceToken = it }
        // Restore circle members if already connected
        if (connected) loadCircle()
        // Refresh AI preferences from the server (overrides the cache if it succeeds).
        // If the fetch fails, the cached values are kept as-is.
        HouseholdSession.memberId(app)?.let { id -> loadPreferences(id) }
    }

    /** Refresh AI preferences from the server and update the cache.
     *  On fetch failure, keep cached values unchanged. */
    fun loadPreferences(userId: String) {
        viewModelScope.launch {
            val result = runCatching { api.getPreferences(userId) }
            result.onSuccess { prefs ->
                // Only apply server state if there isn't a local edit still
                // awaiting sync (a pending local edit must win over a stale read).
                if (!LocalPreferencesCache.isPendingSync(app)) {
                    aiPrefs = prefs
                    LocalPreferencesCache.set(app, prefs)
                }
                // Set even when a pending local edit made us skip the server values, because the
                // screen is showing usable data either way.
                prefsLoaded = true
            }
            // Failure also ends loading, so the screen stops waiting even when it still shows
            // default UserPreferences.
            result.onFailure { prefsLoaded = true /* keep cached values */ }
        }
    }

    /** Apply a local preference change optimistically, persist it to the cache,
     *  and enqueue background sync.
     *  - Optimistic: the local UI state + cache are updated immediately.
     *  - Persisted: LocalPreferencesCache.set stores it locally.
     *  - Background: UpdatePreferencesWorker writes it to the server asynchronously. */
    fun updateAiPrefs(prefs: UserPreferences) {
        aiPrefs = prefs
        LocalPreferencesCache.set(app, prefs)
        // Without a member id the change stays local only: no pending-sync flag is set and no
        // worker is queued.
        val userId = HouseholdSession.memberId(app) ?: return
        // Marked before enqueueing so a loadPreferences finishing meanwhile sees the pending flag
        // and does not overwrite this edit with older server values.
        LocalPreferencesCache.markPendingSync(app)
        UpdatePreferencesWorker.enqueue(app, userId, prefs)
    }

    fun loadCircle() {
        val hid = HouseholdSession.householdId(app) ?: return
        viewModelScope.launch {
            // A failed circle fetch is ignored and members keep their previous value.
            runCatching { familyApi.circle(hid) }.onSuccess { c ->
                members = c.members
                // Re-resolve the own member id on every circle refresh and store it
                // in the session together with the household and pairing code.
                val own = com.pritevo.app.net.resolveOwnMemberId(
                    HouseholdSession.memberId(app), hid, c.hosts, c.members)
                // With no resolved member, the session is left as it was and no push token is
                // registered.
                if (own != null) {
                    // Prefers the server's pairing code, then the one already in state. The
                    // session is only rewritten when an own member id resolved.
                    HouseholdSession.save(app, hid, c.household.pairingCode ?: pairingCode ?: "", own)
                    // Register this paired device's push token under the resolved member.
                    registerPushToken(hid, own)
                }
                // Mirror the circle members into the local person store.
                runCatching {
                    val db = com.pritevo.app.agenda.NareaDatabase.get(app)
                    com.pritevo.app.memory.CircleToPersonSync.sync(
                        db.personDao(), c.members,
                        store = com.pritevo.app.memory.MemoryStore(
                            db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
                            db.memoryAuditDao(),
                            hostName = { com.pritevo.app.data.Profile.name(app) },
                            syncStateDao = db.onlineSyncStateDao(),
                        ),
                        selfMemberId = com.pritevo.app.data.HouseholdSession.memberId(app),
                    )
                }
            }
        }
    }

    /**
     * Reports to the household whether the notification shield is on, together
     * with the labels of the monitored notification channels.
     */
    private fun reportShieldStatusNow(householdId: String) {
        val enabled = com.pritevo.app.shield.NotificationShieldService.isEnabled(app)
        // Channel labels are only sent while the shield is enabled; otherwise an empty list is
        // reported.
        val channels = if (enabled) {
            com.pritevo.app.shield.NotificationShieldService.MONITORED_CHANNELS
                .map { it.canonicalLabel() }
        } else emptyList()
        viewModelScope.launch {
            // Best-effort; a failed report is ignored.
            runCatching { api.reportShieldStatus(householdId, enabled, channels) }
        }
    }

    /**
     * Register this paired device's FCM token for the given member.
     * Best-effort and silent: a failing token fetch or upload is ignored.
     */
    private fun registerPushToken(householdId: String, memberId: String) {
        viewModelScope.launch {
            runCatching {
                // The await suspends until Firebase delivers the token; any failure falls into
                // runCatching.
                val token = com.google.firebase.messaging.FirebaseMessaging.getInstance()
                    .token.await()
                api.registerPushToken(householdId, memberId, token)
            }
        }
    }

    fun updateName(value: String) {
        name = value
        Profile.setName(app, value)
    }

    fun updateVoice(g: VoiceGender) {
        voice = g
        VoicePreferences.set(app, g)
    }

    fun connectFamily() {
        // createHousehold sends this name, so a blank one is refused before any network call.
        if (name.isBlank()) { status = "Vul eerst je naam in."; return }
        busy = true; status = null
        viewModelScope.launch {
            try {
                val res = api.createHousehold(name)
                // The token goes into the client before any later call on it.
                api.deviceToken = res.deviceToken
                familyApi.deviceToken = res.deviceToken
                // Saved before loadCircle, which reads the household id from the session and
                // returns early without it.
                HouseholdSession.save(app, res.household.id, res.household.pairingCode, res.parent.id, res.deviceToken)
                pairingCode = res.household.pairingCode
                connected = true
                loadCircle()
                registerPushToken(res.household.id, res.parent.id)
                reportShieldStatusNow(res.household.id)
            } catch (e: Exception) {
                status = "Verbinden mislukt. Probeer het opnieuw."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Host add-in: redeem a pairing code as "familielid" so you see
     * the same household.
     */
    fun joinAsHost(code: String, name: String, relationship: String?, onDone: (Boolean) -> Unit = {}) {
        busy = true; joinError = null
        viewModelScope.launch {
            val join = com.pritevo.app.net.HostJoinFlow(
                redeem = { c, n, r -> api.redeemHost(c, n, r) },
                save = { hid, pairing, memberId, token ->
                    api.deviceToken = token
                    HouseholdSession.save(app, hid, pairing, memberId, token)
                },
            )
            when (val r = join.join(code, name, relationship)) {
                is com.pritevo.app.net.HostJoinResult.Joined -> {
                    val hid = r.response.household.id
                    // An existing profile name is kept; the join name only fills a blank one,
                    // trimmed.
                    if (Profile.name(app).isBlank()) updateName(name.trim())
                    // HostJoinFlow's save only updates api, so familyApi gets the new token here
                    // before loadCircle uses it.
                    familyApi.deviceToken = r.response.deviceToken
                    pairingCode = r.response.household.pairingCode
                    connected = true
                    loadCircle()
                    registerPushToken(hid, r.response.member.id)
                    reportShieldStatusNow(hid)
                    onDone(true)
                }
                com.pritevo.app.net.HostJoinResult.MissingFields ->
                    { joinError = app.getString(R.string.host_join_err_fields); onDone(false) }
                is com.pritevo.app.net.HostJoinResult.Failed ->
                    { joinError = r.failure.message(app); onDone(false) }
            }
            // Cleared after whichever result branch ran.
            busy = false
        }
    }

    /**
     * Host add-in: mint a short-lived invite for a co-host. The code is shown
     * in the circle screen for another family member to redeem. Returns false
     * when no invite can be started.
     */
    fun createHostInvite(): Boolean {
        val hid = HouseholdSession.householdId(app)
        // The null check also lets hid be used as non-null inside the coroutine below.
        if (!com.pritevo.app.net.HostRemoval.canStartHostInvite(hid, isCaregiver = false) || hid == null) {
            return false
        }
        // Clears the previous invite and error so the screen never shows a stale code while the
        // new request runs.
        hostInviteBusy = true; hostInviteError = null; hostInviteCode = null
        viewModelScope.launch {
            when (val r = com.pritevo.app.net.requestHostInvite { api.createHostInvite(hid) }) {
                is com.pritevo.app.net.HostInviteResult.Code -> hostInviteCode = r.code
                is com.pritevo.app.net.HostInviteResult.Failed -> hostInviteError = r.failure.message(app)
            }
            hostInviteBusy = false
        }
        return true
    }
    fun clearHostInvite() { hostInviteCode = null; hostInviteError = null }
    fun clearJoinError() { joinError = null }

    /** Generate a caregiver pairing code. */
    fun generateCaregiverCode() {
        // Without a household there is nothing to invite into, so a message is shown instead of
        // calling the server.
        val hid = HouseholdSession.householdId(app) ?: run {
            status = "Maak eerst verbinding met je familie voordat je een zorgmedewerker uitnodigt."
            return
        }
        caregiverCodeBusy = true
        viewModelScope.launch {
            try {
                val res = api.generateCaregiverCode(hid)
                caregiverCode = res.caregiverCode
            } catch (e: Exception) {
                status = "Code aanmaken mislukt. Probeer het opnieuw."
            } finally {
                caregiverCodeBusy = false
            }
        }
    }

    /** Generate a care professional pairing code. */
    fun generateCarePairingCode() {
        // Same rule as for caregiver codes: a household must exist first.
        val hid = HouseholdSession.householdId(app) ?: run {
            status = "Maak eerst verbinding met je familie voordat je een zorgprofessional koppelt."
            return
        }
        carePairingCodeBusy = true
        viewModelScope.launch {
            try {
                val res = api.generateCarePairingCode(hid)
                carePairingCode = res.carePairingCode
            } catch (e: Exception) {
                status = "Code aanmaken mislukt. Probeer het opnieuw."
            } finally {
                carePairingCodeBusy = false
            }
        }
    }

    fun disconnectHousehold() {
        // Clear the local session first, then ask the server to disconnect (best-effort).
        val hid = HouseholdSession.householdId(app)
        // Local state is dropped first, so the device shows as disconnected even if the server
        // call below fails.
        HouseholdSession.clear(app)
        connected = false
        pairingCode = null
        members = emptyList()
        status = null
        if (hid != null) {
            // Best-effort; a failure is ignored.
            viewModelScope.launch { runCatching { api.disconnectHousehold(hid) } }
        }
    }

    fun removeMember(memberId: String) {
        val hid = HouseholdSession.householdId(app) ?: return
        // Shares the busy flag with connecting, joining and test alerts.
        busy = true; status = null
        viewModelScope.launch {
            try {
                api.removeMember(hid, memberId)
                // Filters the local list instead of refetching the circle.
                members = members.filter { it.id != memberId }; status = "Verwijderd uit de familiekring."
            } catch (e: Exception) {
                status = when {
                    // The payer case is detected only by this text in the exception message; any
                    // other failure gets the generic message.
                    e.message?.contains("cannot_remove_payer") == true -> "De betaler kan niet verwijderd worden."
                    else -> "Verwijderen mislukt."
                }
            } finally {
                busy = false
            }
        }
    }

    fun sendTestAlert() {
        val hid = HouseholdSession.householdId(app) ?: return
        busy = true; status = null
        viewModelScope.launch {
            try {
                api.sendTestPush(hid)
                status = "Testbericht naar familie gestuurd."
            } catch (e: Exception) {
                status = "Versturen mislukt."
            } finally {
                busy = false
            }
        }
    }

}
