package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.CreateJournalEventBody
import com.pritevo.app.family.net.DailyJournal
import com.pritevo.app.family.net.FamilyWeekSummary
import com.pritevo.app.family.net.FeatureFlags
import com.pritevo.app.family.net.GroceryListDto
import com.pritevo.app.family.net.JournalDay
import com.pritevo.app.family.net.JournalEvent
import com.pritevo.app.family.net.SharedMemoryDto
import com.pritevo.app.family.net.UpdateFeaturesBody
import kotlinx.coroutines.launch

class FamilyViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Application = application

    var planStatus by mutableStateOf<String?>(null)
        private set
    var groceryLists by mutableStateOf<List<GroceryListDto>>(emptyList())
        private set
    var groceryStatus by mutableStateOf<String?>(null)
        private set

    // Feature flags por casa; atualizadas pela API.
    var featureFlags by mutableStateOf(FeatureFlags())
        private set

    // Memórias partilhadas da cooperação (leitura).
    var sharedMemories by mutableStateOf<List<SharedMemoryDto>>(emptyList())
        private set

    // Diário visual semanal.
    var journalDays by mutableStateOf<List<JournalDay>>(emptyList())
        private set

    // Sub‑aba do Diário alimentar: refeições ou diário.
    var historyTab by mutableStateOf(HistoryTab.Meals)

    // Eventos do diário de hoje e diários por dia.
    var todayJournalEvents by mutableStateOf<List<JournalEvent>>(emptyList())
        private set
    var dailyJournals by mutableStateOf<List<DailyJournal>>(emptyList())
        private set

    // Semana do diário em exibição, eventos de descanso e resumo da semana.
    var journalWeekStart by mutableStateOf<String?>(null)
        private set
    var restEvents by mutableStateOf<List<RestEvent>>(emptyList())
        private set
    var weekSummary by mutableStateOf<FamilyWeekSummary?>(null)
        private set

    // Entrada rápida: estado de gravação e erro para exibir na UI.
    var journalEntrySaving by mutableStateOf(false)
        private set
    var journalEntryError by mutableStateOf<String?>(null)

    /** Registra uma entrada rápida no diário e recarrega a semana. Falha mostra mensagem de erro. */
    fun addJournalEntry(eventType: String, summary: String, eventAtMs: Long? = null, onSaved: () -> Unit) {
        if (FamilySession.householdId(ctx) == null) return
        // A household session is required, yet the event is written under personalId(), not the
        // household id.
        val hid = personalId()
        // A blank summary returns before any state changes, so no spinner or error appears.
        if (summary.isBlank()) return
        // Any error from an earlier attempt is cleared for this one.
        journalEntrySaving = true; journalEntryError = null
        viewModelScope.launch {
            val result = runCatching {
                api.addJournalEvent(
                    householdId = hid,
                    body = CreateJournalEventBody(eventType = eventType, summary = summary.trim(), eventAtMs = eventAtMs),
                )
            }
            // Cleared before the reload so the saving indicator never waits on it.
            journalEntrySaving = false
            // Reload failures are swallowed, so a saved entry still counts as saved. onSaved runs
            // only after the write succeeds, and the week reloaded is the one on display.
            if (result.isSuccess) { runCatching { loadJournalWeek(hid, journalWeekStart) }; onSaved() }
            else journalEntryError = str(R.string.familyvm_journal_save_error)
        }
    }

    /** Liga/desliga o check‑in diário de bem‑estar (feature flag da casa). */
    fun toggleWellnessCheck(enabled: Boolean) {
        val hid = FamilySession.householdId(ctx) ?: return
        // Applied before the request. If the call fails, this value stays; otherwise the server's
        // flags replace it.
        featureFlags = featureFlags.copy(wellnessCheckEnabled = enabled) // otimista
        // The response replaces every flag, not just the wellness one.
        viewModelScope.launch { runCatching { val f = api.setFeatures(hid, UpdateFeaturesBody(enabled)); featureFlags = f.features } }
    }

}
