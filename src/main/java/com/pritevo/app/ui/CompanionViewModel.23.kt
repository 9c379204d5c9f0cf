package com.pritevo.app.ui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.companion.StructuredGroceryItem
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.grocery.GroceryPhrasing
import com.pritevo.app.grocery.GroceryViewModel
import com.pritevo.app.grocery.displayLabel
import com.pritevo.app.memory.MemoryQuestionSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.WellnessAlertSender
import com.pritevo.app.wellness.ActivityTracker
import com.pritevo.app.wellness.InactivityCheckManager
import com.pritevo.app.wellness.MorningWellnessManager
import java.util.Locale

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application
    private val api = NareaApi.get(application)

    private val messages = mutableStateListOf<ChatMessage>()

    // Pending grocery items awaiting confirmation. null = no pending confirmation.
    private var pendingGroceryConfirmItems: List<StructuredGroceryItem>? = null

    // Inactivity check: timeout after 30 min with no user reply
    private val inactivityHandler = Handler(Looper.getMainLooper())
    private var inactivityTimeoutRunnable: Runnable? = null

    private val wellnessManager = MorningWellnessManager(application)

    private companion object

    // ═══════════════════════════════════════════
    // Grocery: send list to family
    // ═══════════════════════════════════════════

    private suspend fun sendGroceryListToFamily() {
        val db = NareaDatabase.get(ctx)
        val dao = db.groceryDao()
        val list = dao.getActiveList()
        if (list == null) {
            addAndSpeak(str(R.string.companion_grocery_list_empty_new))
            return
        }
        val items = dao.getItems(list.id)
        if (items.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_list_empty))
            return
        }
        val householdId = HouseholdSession.householdId(ctx)
        if (householdId == null) {
            addAndSpeak(str(R.string.companion_grocery_send_not_connected))
            return
        }
        // A failed circle request is treated like a household with no family members.
        val circle = runCatching { api.circle(householdId) }.getOrNull()
        // Members with the "parent" role never receive the list.
        val members = circle?.members?.filter { it.role != "parent" } ?: emptyList()
        if (members.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_send_no_family))
            return
        }
        val itemLabels = items.map { it.displayLabel() }
        // Each send is wrapped separately, so one failing member does not stop the others.
        members.forEach { member ->
            runCatching { api.sendGroceryList(householdId, member.id, itemLabels) }
        }
        // Mark sent
        dao.markSent(list.id, members.first().id)
        addAndSpeak(str(R.string.companion_grocery_sent))
    }

    // ═══════════════════════════════════════════
    // Grocery: local query + heuristic detection
    // ═══════════════════════════════════════════

    private fun isRemoveGroceryQuery(text: String): Boolean {
        // Locale.ROOT keeps lowercasing the same whatever the device language.
        val lower = text.lowercase(Locale.ROOT)
        val clearAll = lower.contains("leegmaken") || lower.contains("wis alles") ||
            lower.contains("verwijder alles") || lower.contains("haal alles weg")
        val removeSignal = lower.contains("verwijder") || lower.contains("haal") ||
            lower.contains("wis") || lower.contains("niet meer nodig") ||
            lower.contains("afhalen") || lower.contains("schrappen")
        // Removal words like "haal" or "wis" are common, so they only count when the text also
        // mentions the list or groceries; the clear-all phrases count on their own.
        return clearAll || (removeSignal && (lower.contains("lijst") || lower.contains("boodschap")))
    }

    private suspend fun addHeuristicGroceryItems(text: String) {
        // Show and remove requests often name products too, so they are filtered out first;
        // otherwise the parser would offer to add those products.
        if (isShowGroceryListQuery(text)) return
        if (isRemoveGroceryQuery(text)) return
        val items = GroceryViewModel.parseGroceryItems(text)
        if (items.isEmpty()) return
        // A null question means nothing is asked and nothing is left pending.
        val q = GroceryPhrasing.confirmationQuestion(items.map { it.itemLabel }) ?: return
        // Set before speaking, so the user's next reply is read against these items.
        pendingGroceryConfirmItems = items
        addAndSpeak(q)
    }

    // ═══════════════════════════════════════════
    // Interview step: user answers age label
    // ═══════════════════════════════════════════

    fun respondToInterviewAge(ageLabel: String) {
        ActivityTracker.log(ctx, "BUTTON_TAP")
        messages.add(ChatMessage(fromUser = true, text = ageLabel))
        ctx.getSharedPreferences("personality_onboarding", android.content.Context.MODE_PRIVATE)
            .edit().putString("age_label", ageLabel).apply()
        OnboardingPreferences.markInterviewDone(ctx)
        setInterviewStep(null)
        MemoryQuestionSession.markAsked()
        addAndSpeak(str(R.string.companion_interview_age_done))
    }

    // ═══════════════════════════════════════════
    // Inactivity check
    // ═══════════════════════════════════════════

    private fun fireInactivityCheckIn() {
        // A blank profile name gives an empty suffix; otherwise the suffix is ", " followed by the
        // name.
        val name = Profile.name(ctx).let { if (it.isBlank()) "" else ", $it" }
        val msg = str(R.string.companion_inactivity_checkin, name)
        addAndSpeak(msg)
        setInactivityCheckActive(true)

        // If no reply within 30 minutes, send a wellness alert
        val timeoutRunnable = Runnable {
            setInactivityCheckActive(false)
            // Cleared once the timeout has run, so a later reply has no stale callback to cancel.
            inactivityTimeoutRunnable = null
            InactivityCheckManager.clearCheck()
            sendWellnessAlert()
        }
        inactivityTimeoutRunnable = timeoutRunnable
        // 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        inactivityHandler.postDelayed(timeoutRunnable, 30 * 60 * 1000L)
    }

    fun respondToInactivityCheck() {
        // Cancels the pending timeout so no wellness alert follows a reply.
        inactivityTimeoutRunnable?.let { inactivityHandler.removeCallbacks(it) }
        inactivityTimeoutRunnable = null
        setInactivityCheckActive(false)
        InactivityCheckManager.clearCheck()
        // Recorded as handled for today even though no alert was sent.
        InactivityCheckManager.markAlertSentToday(ctx)
        addAndSpeak(str(R.string.companion_inactivity_ack))
    }

    private fun sendWellnessAlert() {
        WellnessAlertSender.send(ctx)
    }

    fun recordWellnessScreenOn() = wellnessManager.recordScreenOn()

    // ═══════════════════════════════════════════
    // Time slot
    // ═══════════════════════════════════════════

    fun updateTimeSlot() {
        setCurrentTimeSlot(TimeSlot.current())
        // With no current slot the label is empty.
        setCurrentSlotLabel(getCurrentTimeSlot()?.let { str(it.labelRes) } ?: "")
    }
}
