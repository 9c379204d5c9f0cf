package com.pritevo.app.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.GreetingFollowUps
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.data.Profile
import com.pritevo.app.memory.MemoryQuestionSession
import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.GuidedHelpStore
import com.pritevo.app.proactive.PopupOnItsWay
import com.pritevo.app.proactive.ProactiveVoiceListenService
import com.pritevo.app.reminder.ReminderScheduler
import com.pritevo.app.util.timeOfDayGreeting
import com.pritevo.app.voice.VoiceReminderService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var prefs: SharedPreferences
    private lateinit var messages: SnapshotStateList<ChatMessage>

    private var congratulationsShownToday = false
    private var congratsDismissJob: Job? = null

    private val memoryBlockText = StringBuilder()
    private var pendingWelcomeBackGreeting: (() -> Unit)? = null

    private var hasResumedOnce = false
    private lateinit var ctx: Application

    private lateinit var repo: CommitmentBackedAgendaRepository
    private lateinit var reminderScheduler: ReminderScheduler

    private companion object

    /**
     * Resets the daily state when a new day has started (or when [forceGreeting] is set)
     * and greets the user. Returns `false` when it is still the same day.
     */
    fun checkNewDay(forceGreeting: Boolean = false): Boolean {
        val today = LocalDate.now().toEpochDay()
        val lastDay = prefs.getLong("last_active_epoch_day", -1L)
        if (!forceGreeting && lastDay == today) return false
        // Today is stored before any greeting, so a second call on the same day returns false
        // unless forceGreeting is set. The -1 default makes the first run always pass.
        prefs.edit().putLong("last_active_epoch_day", today).apply()
        messages.clear()
        clearSavedMessages()
        showCongratulations = false
        congratulationsShownToday = false
        congratsDismissJob?.cancel()
        updateTimeSlot()
        loadHealthData()
        if (!OnboardingPreferences.hasShownWelcome(ctx)) {
            // First start: welcome the user and begin the interview.
            OnboardingPreferences.markWelcomeShown(ctx)
            val welcomeName = Profile.name(ctx).ifBlank { null }
            val introText = if (welcomeName != null) {
                str(R.string.companion_welcome_named, welcomeName)
            } else {
                str(R.string.companion_welcome)
            }
            addAndSpeak(introText)
            interviewStep = InterviewStep.AGE
            viewModelScope.launch {
                // Schedule reminders for today's calendar events, skipping birthdays.
                val calendarToday = CalendarSync.upcomingEvents(ctx, 1)
                    .filter { AppointmentTriggerSource.birthdayNameFrom(it.title) == null }
                for (event in calendarToday) {
                    reminderScheduler.schedule(
                        AgendaItem(
                            "cal_${event.whenEpochMillis}_${event.title.hashCode()}",
                            event.title,
                            event.whenEpochMillis
                        )
                    )
                }
            }
            return true
        }
        // Returns true even when no greeting follows, because the daily state has already been
        // reset.
        if (!mayGreetOnOpen(guidedHelpActive(), chatHandedOff())) return true
        if (PopupOnItsWay.recently()) return true
        val name = Profile.name(ctx).ifBlank { null }
        val greetWord = timeOfDayGreeting()
        viewModelScope.launch {
            val todayDate = LocalDate.now()
            // Open commitments due today that were not mentioned in a greeting yet.
            val followUps = NareaDatabase.get(ctx).commitmentDao().openOnes()
                .filter { commitment ->
                    commitment.dueAt?.let {
                        // Due times are compared in the device's default zone. A commitment
                        // without dueAt never counts as due today.
                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() == todayDate
                    } ?: false
                }
                .filter { !GreetingFollowUps.wasMentionedToday(ctx, it.id, todayDate) }
            val somethingToday = followUps.isNotEmpty() ||
                runCatching { repo.upcoming(1).isNotEmpty() }.getOrDefault(false)
            val greeting = buildGreeting(name, greetWord, somethingToday)
            val followUp = GreetingFollowUps.pick(followUps, System.currentTimeMillis())
            if (followUp != null) {
                addAndSpeak(greeting + " " + GreetingFollowUps.sentence(followUp))
                // Only the picked commitment is marked, so other follow-ups stay available for a
                // later greeting today.
                GreetingFollowUps.markMentioned(ctx, followUp.commitment.id, todayDate)
            } else {
                addAndSpeak(greeting)
            }
        }
        viewModelScope.launch {
            // Schedule reminders for today's calendar events, skipping birthdays.
            val calendarToday = CalendarSync.upcomingEvents(ctx, 1)
                .filter { AppointmentTriggerSource.birthdayNameFrom(it.title) == null }
            for (event in calendarToday) {
                reminderScheduler.schedule(
                    AgendaItem(
                        "cal_${event.whenEpochMillis}_${event.title.hashCode()}",
                        event.title,
                        event.whenEpochMillis
                    )
                )
            }
        }
        return true
    }

    /**
     * Called by the Activity when the app returns to the foreground.
     * Returns `false` when a chat handoff or an expected return from an
     * external activity took the resume event, `true` otherwise.
     */
    fun onAppResumed(): Boolean {
        VoiceReminderService.stopIfActive()
        ProactiveVoiceListenService.stopIfActive()
        if (applyChatHandoffIfWaiting()) {
            // The handed-off chat takes the resume; the expected-return flag is still consumed.
            ExternalActivityGuard.consumeExpectedReturn()
            return false
        }
        if (ExternalActivityGuard.consumeExpectedReturn()) return false
        openGuidedHelpIfWaiting()
        if (!hasResumedOnce) {
            hasResumedOnce = true
            // First resume: no welcome-back animation.
            return true
        }
        // With no stored timestamp, the absence equals the current epoch time.
        MemoryQuestionSession.afterAbsence(
            System.currentTimeMillis() - prefs.getLong("last_foreground_epoch", 0L))
        // Start the welcome-back animation; the greeting waits in pendingWelcomeBackGreeting.
        showWelcomeBackAnimation = true
        // The lambda reads last_foreground_epoch when it runs, not when it is built. checkNewDay()
        // runs first, so a new day greets through its own path, and the absence check applies only
        // within the same day.
        pendingWelcomeBackGreeting = {
            val lastEpoch = prefs.getLong("last_foreground_epoch", 0L)
            val awayMs = System.currentTimeMillis() - lastEpoch
            if (!checkNewDay()) {
                // 30L * 60 * 1000 = 1,800,000 ms, so an absence of 30 minutes or more re-greets. A
                // missing timestamp reads as 0, which makes awayMs the whole epoch time and always
                // passes.
                if (awayMs >= 30L * 60 * 1000 && !PopupOnItsWay.recently()) {
                    greetOnStartup()
                } else {
                    if (conversationState == ConversationState.IDLE) {
                        conversationState = ConversationState.IDLE
                    }
                }
            }
        }
        return true
    }

    /** Called by the Activity when the app goes to background. */
    fun onAppPaused() {
        // Remember when we left, to decide if absence is long enough for a re-greeting.
        prefs.edit().putLong("last_foreground_epoch", System.currentTimeMillis()).apply()
        if (shouldFlushMemoryOnPause(showConversationScreen, memoryBlockText.isNotEmpty())) {
            flushMemoryBlock()
        }
    }

    /**
     * A failure reading the store counts as no guided help in progress.
     */
    private fun guidedHelpActive(): Boolean = runCatching {
        GuidedHelpStore.current(GuidedHelpStore.of(ctx)) != null
    }.getOrDefault(false)

}
