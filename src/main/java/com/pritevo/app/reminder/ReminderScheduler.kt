package com.pritevo.app.reminder

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.AgendaItem
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.proactive.AppointmentTriggerSource
import com.pritevo.app.proactive.CheckNotification
import com.pritevo.app.proactive.GenericAlarmTriggerSource
import com.pritevo.app.proactive.HostQuietWindows
import com.pritevo.app.proactive.MorningWakeTriggerSource
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.isWakeAlarmTime
import com.pritevo.app.wellness.HostSetWake
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Zet agenda-items om naar een [TriggerCandidate] (afspraak, algemeen alarm of
 * ochtendwekker) en plant die via [TriggerScheduler].
 */
class ReminderScheduler(private val context: Context) {

    /**
     * Plant de reminder voor één item op `min` minuten vóór het geplande moment.
     * `min` en `isAlarm` komen uit [ReminderTiming.decide].
     *
     * Geeft een conflict-notitie terug als een gedwongen wekker een rustvenster
     * opent dat openstaande afspraken overlapt, anders `null`.
     */
    fun schedule(item: AgendaItem, forceAlarm: Boolean = false, hostStatedTime: Boolean = false): String? {
        val decision = ReminderTiming.decide(item.title, forceAlarm, hostStatedTime)
        val min = decision.leadMinutes
        val now = System.currentTimeMillis()
        // Only the item's own time must lie ahead, so triggerAt may already be past. With min = 30
        // and the item 10 minutes away, triggerAt is 20 minutes ago. The Long factor keeps min *
        // 60_000 from overflowing Int.
        val triggerAt = item.whenEpochMillis - min * 60_000L
        if (item.whenEpochMillis <= now) return null
        val isAlarm = decision.isAlarm

        // Een alarm is een wekker als het triggermoment in het wek-tijdvak valt.
        val alarmTimeOfDay = Instant.ofEpochMilli(triggerAt)
            .atZone(ZoneId.systemDefault())
        // Minutes since midnight in the device zone, e.g. 06:30 becomes 390.
        val isWakeAlarm = isAlarm && isWakeAlarmTime(alarmTimeOfDay.hour * 60 + alarmTimeOfDay.minute)

        var conflictNote: String? = null
        var scheduledWake: WakeQuiet.Plan? = null
        // Blocks the caller until the database work is done, so conflictNote and scheduledWake are
        // set before they are read below.
        runBlocking {
            val dao = NareaDatabase.get(context).triggerCandidateDao()
            val wantType = when {
                isWakeAlarm -> TriggerSourceType.MORNING_WAKE
                isAlarm -> TriggerSourceType.GENERIC_ALARM
                else -> TriggerSourceType.APPOINTMENT
            }
            // Falls back to a candidate of the same type at the same moment only when it carries
            // this item's id, so another item at that time keeps its own reminder.
            val existing = dao.findBySource(wantType, item.id, triggerAt)
                ?: dao.findBySourceTypeAndTime(wantType, triggerAt)?.takeIf { it.id == item.id }
            if (!ReminderScheduling.mayScheduleAgain(existing?.status)) {
                // Status staat opnieuw plannen niet toe.
                return@runBlocking
            }
            // Bestaande kandidaat krijgt verse tekst.
            val refreshed = existing?.let {
                AppointmentTriggerSource.withFreshText(it, item, min)
            }

            val candidate = refreshed ?: when {
                isWakeAlarm -> MorningWakeTriggerSource.candidateFor(
                    hostName = Profile.name(context),
                    scheduledAt = triggerAt,
                ).copy(id = item.id)
                isAlarm -> GenericAlarmTriggerSource.candidateFor(
                    title = item.title,
                    scheduledAt = triggerAt,
                    sourceReferenceId = item.id,
                )
                else -> AppointmentTriggerSource.candidateFor(
                    item = item,
                    leadMinutes = min,
                    scheduledAt = triggerAt,
                )
            }
            // Alleen opslaan als het een andere kandidaat is dan de bestaande.
            if (existing == null || candidate !== existing) dao.upsert(candidate)
            TriggerScheduler(context).schedule(candidate)

            // Een nieuwe wekker vervangt andere openstaande wekkers op dezelfde ochtend,
            // pas na de upsert.
            if (isWakeAlarm && existing == null) {
                val pendingWakes = dao.pendingBySourceType(
                    TriggerSourceType.MORNING_WAKE
                )
                HostSetWake.rivalsOf(pendingWakes, candidate.id, triggerAt)
                    .forEach { rival ->
                        TriggerScheduler(context).cancel(rival)
                        // Marked EXPIRED after cancelling so later pendingBySourceType lookups no
                        // longer return it.
                        dao.upsert(rival.copy(status = TriggerStatus.EXPIRED))
                        CheckNotification.cancel(context, rival.id)
                        Log.i("ReminderScheduler",
                            "wekker van de host vervangt ${rival.id.take(8)} op dezelfde ochtend")
                    }
            }

            if (forceAlarm && isWakeAlarm && existing == null) {
                // Gedwongen wekker: rustvenster tot het wekmoment openen en
                // conflicterende afspraken in de notitie benoemen.
                val plan = WakeQuiet.planWindow(now, triggerAt) ?: return@runBlocking
                // Failures are swallowed. If openUntilWake throws, scheduledWake and conflictNote
                // stay null, so nothing is journaled and no note is returned.
                runCatching {
                    HostQuietWindows.openUntilWake(context, plan.startAt, plan.endAt, now)

                    scheduledWake = plan
                    val pendingFollowupConflicts = dao.pendingBySourceType(
                        TriggerSourceType.APPOINTMENT
                    )
                    conflictNote = WakeQuiet.conflictNote(plan, pendingFollowupConflicts)

                    if (conflictNote != null) {
                        // Vroegste afspraak binnen het rustvenster.
                        val victim = pendingFollowupConflicts
                            .filter { it.scheduledAt >= plan.startAt && it.scheduledAt < plan.endAt }
                            .minByOrNull { it.scheduledAt }

                        victim?.let { conflictVictim ->
                            val earliestConflictMs = conflictVictim.scheduledAt
                            DecisionLog.record(
                                context,
                                DecisionLog.wakeConflictNoted(earliestConflictMs, plan.endAt, ZoneId.systemDefault())
                            )
                        }
                        Unit
                    }
                }
            }
        }
        // Rustvenster vastleggen op Dispatchers.IO.
        scheduledWake?.let { plan ->
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    HostQuietWindows.journalWakeQuiet(context, plan.startAt, plan.endAt)
                }
            }
        }

        return conflictNote
    }
}
