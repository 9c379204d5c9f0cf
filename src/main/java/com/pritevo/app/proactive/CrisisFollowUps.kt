package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.debuglog.DecisionLog
import java.time.ZoneId
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Het inplannen en opschonen van de vervolgvragen rond een crisis:
 *
 * - bij het **afsluiten**: [wrapUp] plant de vervolgvragen in (zie
 *   [CrisisMode.followUps] voor de regels) en meldt het einde;
 * - bij het **antwoorden**: [expireRemaining] laat de vervolgvragen van
 *   dezelfde sessie vervallen die nog openstaan.
 *
 * Fouten bij het inplannen of melden worden gelogd, niet doorgegeven.
 */
internal object CrisisFollowUps {

    /**
     * Plan de vervolgvragen voor een net afgesloten crisis in en meld het
     * einde via [CrisisSignal.settleEnded]. [how] is hoe de crisis afliep.
     */
    suspend fun wrapUp(context: Context, session: CrisisSession, how: CrisisEnd) {
        // Onder NonCancellable, zodat het afsluiten niet halverwege wordt
        // onderbroken.
        withContext(NonCancellable) {
            val app = context.applicationContext
            // One timestamp is used for every follow-up of this wrap-up.
            val now = System.currentTimeMillis()
            // Eerst het einde vastleggen in het beslislog; een fout daarbij
            // wordt genegeerd.
            runCatching { DecisionLog.record(app, CrisisMode.logEnded(how)) }
            // Een mislukte insert of scheduler-fout wordt alleen gelogd.
            runCatching {
                val dao = NareaDatabase.get(app).triggerCandidateDao()
                val scheduler = TriggerScheduler(app)
                // Ondergrens voor de ochtendvraag uit de huisregels; null als
                // die niet te lezen is.
                val morningFloorMinute = runCatching { HouseRulesLocal.morningFloorMinute(app) }.getOrNull()
                // Follow-up times are worked out in the device's current time zone.
                for (followUp in CrisisMode.followUps(
                    sessionId = session.id,
                    now = now,
                    kind = session.kind,
                    zone = ZoneId.systemDefault(),
                    morningFloorMinute = morningFloorMinute,
                )) {
                    // Every follow-up sits in one runCatching, so the first failing insert or
                    // schedule skips the rest, yet the end is still reported below.
                    dao.upsert(followUp)
                    scheduler.schedule(followUp)
                }
            }.onFailure { Log.w("CrisisFollowUps", "vervolgvragen niet ingepland", it) }
            // Het einde van de crisis melden; een fout wordt gelogd.
            runCatching { CrisisSignal.settleEnded(app, session, how) }
                .onFailure { Log.w("CrisisFollowUps", "einde crisis niet gemeld", it) }
        }
    }

    /**
     * Er kwam een antwoord op [answered]: laat de vervolgvragen van dezelfde
     * sessie die nog openstaan vervallen — wekker annuleren, status op
     * [TriggerStatus.EXPIRED], [CheckNotification] weghalen en de
     * stem-ladder opruimen. Geeft het aantal vervallen vervolgvragen terug.
     */
    suspend fun expireRemaining(context: Context, answered: TriggerCandidate): Int {
        val app = context.applicationContext
        val dao = NareaDatabase.get(app).triggerCandidateDao()
        val scheduler = TriggerScheduler(app)
        val remaining = remainingToExpire(
            pending = dao.pendingBySourceType(TriggerSourceType.JOURNAL_FOLLOWUP),
            answered = answered,
        )
        for (remainder in remaining) {
            runCatching { scheduler.cancel(remainder) }
            // The status is set to expired even when cancelling the alarm failed, and a remainder
            // whose alarm cancel failed still counts in the returned total.
            dao.upsert(remainder.copy(status = TriggerStatus.EXPIRED))
            CheckNotification.cancel(app, remainder.id)
            runCatching { ProactiveVoiceLadder.clear(app, remainder.id) }
        }
        return remaining.size
    }

    /**
     * De vervolgvragen uit [pending] die na het beantwoorden van [answered]
     * vervallen: de andere vervolgvragen van dezelfde sessie.
     * Los van de Android-laag — het besluit, testbaar zonder apparaat.
     */
    fun remainingToExpire(
        pending: List<TriggerCandidate>,
        answered: TriggerCandidate,
    ): List<TriggerCandidate> = pending.filter {
        // The answered question itself is left out, and a follow-up without a session reference
        // never matches, so such follow-ups are never expired together; the source type is checked
        // again so the filter holds for any list passed in.
        it.id != answered.id &&
            it.sourceType == TriggerSourceType.JOURNAL_FOLLOWUP &&
            it.sourceReferenceId != null &&
            it.sourceReferenceId == answered.sourceReferenceId &&
            CrisisMode.isFollowUp(it.sourceType, it.sourceReferenceId)
    }
}
