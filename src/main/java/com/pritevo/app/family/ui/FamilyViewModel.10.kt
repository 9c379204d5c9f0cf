package com.pritevo.app.family.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.DomainAccessDeniedException
import com.pritevo.app.family.net.HealthNotSharedException
import kotlinx.coroutines.launch
import java.time.LocalDate

class FamilyViewModel(private val ctx: Application) : AndroidViewModel(ctx) {

    // Fetch a week's events, daily journals, summary and medication history for the household.
    private suspend fun loadJournalWeek(householdId: String, weekStart: String) {
        val weekEnd = LocalDate.parse(weekStart).plusDays(7).toString()
        val journal = api.journalEventsRange(householdId, weekStart, weekEnd)
        // The household can change while a call suspends, so results for one that is no longer
        // current are dropped.
        if (personalId() != householdId) return
        journalDays = journal.days
        // Sync todayJournalEvents if the range includes today.
        val today = LocalDate.now().toString()
        // ISO date strings compare in calendar order; weekEnd is exclusive.
        if (today >= weekStart && today < weekEnd) {
            todayJournalEvents = journalDays.firstOrNull { it.date == today }?.events ?: emptyList()
        }
        val weekJournal = api.weeklyJournals(householdId, weekStart)
        if (personalId() != householdId) return
        dailyJournals = weekJournal.days
        // A failed summary sets weekSummary to null instead of ending the load.
        val summaryResult = runCatching { api.weekSummary(householdId, weekStart) }
        val summary = summaryResult.getOrNull()?.summary
        if (personalId() == householdId) weekSummary = summary
        // Fetch medication history unless access to it was denied.
        if (!medicationDenied && personalId() == householdId) {
            runCatching { api.medicationHistory(personalId()) }
                .onSuccess { resp -> if (personalId() == householdId) medicationHistory = resp.days }
                .onFailure { e ->
                    if ((e is HealthNotSharedException || e is DomainAccessDeniedException) && personalId() == householdId) {
                        // Denied access clears the history to empty; other failures keep the
                        // previous list.
                        medicationHistory = emptyList()
                    }
                }
        }
    }

    // Move the journal week by the given number of weeks, not past the current week, and reload that week's journal.
    fun stepJournalWeek(weeks: Long) {
        val target = LocalDate.parse(journalWeekStart).plusWeeks(weeks)
        val current = LocalDate.parse(currentWeekMonday())
        // Only future weeks are refused; stepping back has no lower bound.
        if (target > current) return
        val newWeekStart = target.toString()
        journalWeekStart = newWeekStart
        // The week still moves without a household; only the reload is skipped.
        if (FamilySession.householdId(ctx) == null) return
        val h = personalId()
        viewModelScope.launch {
            // Failures are swallowed, so fields keep whatever was set before the failing call.
            runCatching { loadJournalWeek(h, journalWeekStart) }
        }
    }

    // Whether the journal shows the current week.
    val journalAtCurrentWeek get() = journalWeekStart == currentWeekMonday()
}
