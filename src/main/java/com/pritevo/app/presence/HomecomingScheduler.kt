package com.pritevo.app.presence

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.profile.readBoolean
import com.pritevo.app.proactive.HomecomingCheckTriggerSource
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType

/**
 * Turns one absence into one homecoming candidate, or nothing when there
 * is nothing to ask about. The candidate is keyed by the return time, so
 * the same arrival schedules once.
 */
object HomecomingScheduler {

    /** Delay between the return home and the check. */
    const val SETTLE_MILLIS = 15 * 60 * 1000L

    suspend fun onHomecoming(context: Context, awayFrom: Long, homeAt: Long) {
        // A start of zero or less means no recorded departure. An empty or reversed range is not
        // an outing.
        if (awayFrom <= 0 || homeAt <= awayFrom) return
        val db = NareaDatabase.get(context)
        val appointments = db.commitmentDao().appointmentsBetween(awayFrom, homeAt)
        if (HomecomingClassifier.classify(awayFrom, homeAt, appointments) !=
            OutingKind.SOCIAL
        ) return
        // Only ask when the profile says meals or drinks tend to be forgotten.
        val sections = db.cachedProfileSectionDao()
        // A missing section or flag counts as false.
        val watchMeals = sections.get("nutrition")
            ?.let { readBoolean(it.dataJson, "forgets_meals") } ?: false
        val watchDrinks = sections.get("hydration")
            ?.let { readBoolean(it.dataJson, "forgets_to_drink") } ?: false
        if (!watchMeals && !watchDrinks) return
        // Back home at 18:00 means the check is due at 18:15.
        val askAt = homeAt + SETTLE_MILLIS
        val store = db.triggerCandidateDao()
        // The same return time and ask time find the stored candidate, so a repeated call for one
        // arrival schedules nothing new.
        if (store.findBySource(
                TriggerSourceType.HOMECOMING_CHECK,
                HomecomingCheckTriggerSource.sourceReferenceId(homeAt.toString()),
                askAt,
            ) != null
        ) return
        val candidate = HomecomingCheckTriggerSource.candidateFor(
            visitId = homeAt.toString(),
            destination = HomecomingClassifier.destinationFor(
                awayFrom, homeAt, appointments,
            ),
            scheduledAt = askAt,
            watchMeals = watchMeals,
            watchDrinks = watchDrinks,
        )
        store.upsert(candidate)
        TriggerScheduler(context).schedule(candidate)
        // Only the duration is logged, truncated to whole minutes: 5,399,999 ms logs as 89min.
        Log.i(
            "Presence",
            "homecoming check scheduled: " +
                "away=${(homeAt - awayFrom) / 60_000}min",
        )
    }
}
