package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.ApiHttpException
import com.pritevo.app.family.net.UpdateFeaturesBody
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.io.IOException
import kotlin.math.max

class FamilyViewModel(private val ctx: Application) : AndroidViewModel(ctx) {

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
        featureFlags = featureFlags.copy(panicSignalEnabled = enabled)
        viewModelScope.launch {
            runCatching {
                featureFlags = api.setFeatures(householdId, UpdateFeaturesBody(panicSignalEnabled = enabled)).features
            }
        }
    }

    var requestsSeenAtByScope by mutableStateOf<Map<String, Long>>(emptyMap())
        private set
    val unseenRequests: Int
        get() = MergedRequests.unseenCount(hostRequests, requestsSeenAtByScope)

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
            val ok = runCatching { api.confirmHome(owner) }.isSuccess
            onDone(ok)
        }
    }

    /** Without a scope, the personal scope is used. */
    fun requestVoiceReenroll(scopeId: String? = null, onDone: (String?) -> Unit) {
        FamilySession.householdId(ctx) ?: return onDone(null)
        val owner = scopeId ?: personalId()
        viewModelScope.launch {
            val error = runCatching {
                api.requestVoiceReenroll(owner)
            }.exceptionOrNull()
            // A refused request (403) is reported as handled.
            onDone(if (error == null || (error as? ApiHttpException)?.code == 403) "" else null)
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
}
