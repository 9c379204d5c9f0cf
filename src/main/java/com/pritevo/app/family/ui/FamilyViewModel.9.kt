package com.pritevo.app.family.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.family.data.FamilySession
import java.time.LocalDate
import kotlinx.coroutines.launch

class FamilyViewModel(app: Application) : AndroidViewModel(app) {

    val ctx: Application = app

    fun loadWellnessHistory() {
        if (FamilySession.householdId(ctx) == null) return
        // Captured before launching so the request and the staleness check use the same id.
        val hh = personalId()
        viewModelScope.launch {
            // Welzijnsgeschiedenis en ochtendchecks; fouten worden stil genegeerd.
            runCatching {
                // Separate runCatching blocks, so a failed history call still lets weekly steps
                // load.
                val history = api.wellnessHistory(hh)
                // Re-checked after the suspend call; if personalId() changed meanwhile, the stale
                // result is dropped.
                if (personalId() == hh) {
                    wellnessHistory = history.wellness
                    morningChecks = history.morningChecks
                }
            }
            // Dag-stappen van de week; faalt zacht.
            runCatching {
                val weekly = api.weeklySteps(hh)
                if (personalId() == hh) {
                    weeklySteps = weekly.days
                }
            }
        }
    }

    fun loadWeeklySteps() {
        if (FamilySession.householdId(ctx) == null) return
        val hh = personalId()
        viewModelScope.launch {
            runCatching {
                val weekly = api.weeklySteps(hh)
                if (personalId() == hh) {
                    weeklySteps = weekly.days
                }
            }
        }
    }

    /** Laadt de meerdaagse rust-events (start + einde) van de afgelopen ~8 + komende ~2 dagen. */
    private suspend fun loadRestEvents(hh: String) {
        // Amsterdam-zone date; the window runs eight days back to two ahead as ISO yyyy-MM-dd
        // strings.
        val today = LocalDate.now(ActiveRest.AMSTERDAM)
        val from = today.minusDays(8).toString()
        val to = today.plusDays(2).toString()
        val range = api.journalEventsRange(hh, from, to)
        // An unparseable createdAt becomes null instead of failing the load.
        val events =
            range.days.flatMap { it.events }
                .filter { e ->
                    e.eventType == "rust_meerdaags" ||
                        e.eventType == "rust_meerdaags_einde"
                }
                .map { e ->
                    RestEvent(
                        eventType = e.eventType,
                        subject = e.subject,
                        createdAt = runCatching { java.time.Instant.parse(e.createdAt) }.getOrNull(),
                    )
                }
        if (personalId() == hh) {
            restEvents = events
        }
    }

    private companion object {
        val JOURNAL_DOMAINS = setOf("journaal_symptoom", "journaal_event")
    }
}
