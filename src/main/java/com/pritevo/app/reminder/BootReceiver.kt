package com.pritevo.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.agenda.CommitmentBackedAgendaRepository
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.GuidedHelpReceiver
import com.pritevo.app.proactive.GuidedHelpStore
import com.pritevo.app.proactive.MorningCheckEscalation
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.role.HostOnly
import com.pritevo.app.shield.watch.ProtectionCheckWorker
import com.pritevo.app.shield.watch.ProtectionWatch
import com.pritevo.app.wellness.WakePoll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-schedules reminders from the local store after an AlarmManager wipe.
 *
 * Woken by BOOT_COMPLETED (reboot) and by MY_PACKAGE_REPLACED (app update).
 * The disk read + reschedule runs off the receiver's main thread, with
 * [goAsync] keeping the receiver alive until it is done.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in HANDLED_ACTIONS) return

        val appContext = context.applicationContext

        // Client mode: cancel what was scheduled here and re-arm nothing.
        if (!HostOnly.allows(appContext)) {
            try { WakePoll.cancel(appContext) } catch (throwable: Throwable) { /* best-effort */ }
            // goAsync is taken before the coroutine starts and finished in finally, so the process
            // is kept alive until the cancels complete, even if they throw.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val scheduler = TriggerScheduler(appContext)
                    val dao = NareaDatabase.get(appContext).triggerCandidateDao()
                    // Starting from 0L rather than the current time covers every stored candidate,
                    // past ones included, so no alarm armed earlier on this device survives in
                    // client mode.
                    for (candidate in dao.upcomingCandidates(0L)) {
                        scheduler.cancel(candidate)
                    }
                    WorkManager.getInstance(appContext)
                        .cancelUniqueWork("proactive_deferred_recheck")
                } catch (throwable: Throwable) {
                    // Best-effort — must never crash the receiver.
                } finally {
                    pending.finish()
                }
            }
            // Returning here keeps client mode from reaching any of the re-arming below.
            return
        }
        // Schedule the protection watch on every boot/update — this only
        // schedules work, so it runs on the main thread.
        try {
            ProtectionCheckWorker.schedule(appContext)
        } catch (throwable: Throwable) {
            // Best-effort — must never crash the receiver.
        }

        // Only the two handled actions get this far, so anything other than boot is the
        // package-replaced broadcast.
        val reason = if (action == Intent.ACTION_BOOT_COMPLETED) "boot" else "update"
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = CommitmentBackedAgendaRepository(
                    NareaDatabase.get(appContext).commitmentDao()
                )
                val reminderScheduler = ReminderScheduler(appContext)
                // An exception in this loop skips everything after it up to the finally block.
                for (item in repository.upcoming(30)) {
                    reminderScheduler.schedule(item)
                }
                // The proactive pipeline's pending candidates re-hydrate
                // from the same store.
                runCatching {
                    val dao = NareaDatabase.get(appContext).triggerCandidateDao()
                    val triggerScheduler = TriggerScheduler(appContext)
                    // Unlike client mode, only candidates from now on are re-armed, so past ones
                    // do not fire at once after a reboot.
                    for (candidate in dao.upcomingCandidates(System.currentTimeMillis())) {
                        triggerScheduler.schedule(candidate)
                    }
                }
                // Guarded separately so a failed arm does not skip the voice-ladder, guided-help
                // and calendar steps.
                try { WakePoll.arm(appContext) } catch (throwable: Throwable) { /* best-effort */ }
                // Re-arm the next alarm of every armed voice-ladder chain
                // that stays silent until its deadline.
                runCatching {
                    val silentChains = ProactiveVoiceLadder.allArmed(appContext).filter {
                        MorningCheckEscalation.silentUntilDeadline(it.sourceType)
                    }
                    for (chain in silentChains) {
                        ProactiveVoiceLadder.scheduleNextAlarm(
                            appContext, chain.triggerId, chain.nextReaskAt
                        )
                    }
                }.onFailure { throwable ->
                    // Best-effort — must never crash the receiver.
                }
                // Re-arm the guided-help alarm if a session is still active.
                runCatching {
                    val store = GuidedHelpStore.of(appContext)
                    if (GuidedHelpStore.current(store) != null) {
                        GuidedHelpReceiver.arm(appContext, 0L)
                    }
                }.onFailure { throwable ->
                    // Best-effort — must never crash the receiver.
                }
                // Re-read device calendar events for the next 30 days and
                // schedule reminders for the appointments among them;
                // birthday events get no reminder.
                val calendarEvents = CalendarSync.upcomingEvents(appContext, 30)
                // partition puts matches first: events with a birthday name go to birthdays, all
                // others to appointments.
                val (birthdays, appointments) = calendarEvents.partition {
                    AppointmentTriggerSource.birthdayNameFrom(it.title) != null
                }
                for (event in appointments) {
                    reminderScheduler.schedule(
                        AgendaItem(
                            "cal_${event.whenEpochMillis}_${event.title.hashCode()}",
                            event.title,
                            event.whenEpochMillis
                        )
                    )
                }
                // Suppress anything still pending for birthday events.
                val dao = NareaDatabase.get(appContext).triggerCandidateDao()
                val triggerScheduler = TriggerScheduler(appContext)
                for (event in birthdays) {
                    // Must build the same "cal_<millis>_<titleHash>" id as the reminder items and
                    // the live-id set; if the formats diverge, birthday rows and orphans are no
                    // longer found.
                    val sourceId = "cal_${event.whenEpochMillis}_${event.title.hashCode()}"
                    val pending = dao.pendingBySource(
                        TriggerSourceType.APPOINTMENT,
                        sourceId,
                    )
                    for (candidate in pending) {
                        // Cancel the alarm before marking suppressed, then
                        // clear any shown or scheduled check notification.
                        runCatching { triggerScheduler.cancel(candidate) }
                        dao.upsert(candidate.copy(status = TriggerStatus.SUPPRESSED))
                        CheckNotification.cancel(appContext, candidate.id)
                    }
                }
                // Suppress pending appointment rows whose event is no longer
                // in the live pull, within a 30-day horizon; the calendar
                // grant is passed so a missing permission is not read as an
                // empty calendar.
                val liveCalendarSourceIds = calendarEvents.map {
                    "cal_${it.whenEpochMillis}_${it.title.hashCode()}"
                }.toSet()
                val alertingAppointments = dao.pendingBySourceType(
                    TriggerSourceType.APPOINTMENT
                )
                // 30L makes the product a Long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which
                // is above Int.MAX_VALUE (2,147,483,647) and would overflow as Int arithmetic.
                val horizonMillis = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
                val orphaned = CalendarReminderCleanup.orphans(
                    alertingAppointments,
                    liveCalendarSourceIds,
                    horizonMillis,
                    CalendarSync.isGranted(appContext),
                )
                for (candidate in orphaned) {
                    // Same cancel-alarm-then-suppress-then-cancel-notification
                    // order as above.
                    runCatching { triggerScheduler.cancel(candidate) }
                    dao.upsert(candidate.copy(status = TriggerStatus.SUPPRESSED))
                    CheckNotification.cancel(appContext, candidate.id)
                }
            } catch (throwable: Throwable) {
                // Best-effort — must never crash the receiver.
            } finally {
                // The protection check runs right away, whether or not the
                // work above succeeded.
                runCatching { ProtectionWatch.check(appContext, reason) }
                // Called last so the protection check above runs while the receiver is still kept
                // alive.
                pending.finish()
            }
        }
    }

    companion object {
        private val HANDLED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED
        )
    }
}
