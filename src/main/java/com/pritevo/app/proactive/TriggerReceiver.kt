/*
 * Turns a proactive trigger alarm broadcast into one WorkManager job per trigger id, so evaluation
 * runs in TriggerEvaluationWorker rather than in the receiver itself.
 */
package com.pritevo.app.proactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.pritevo.app.role.HostOnly

/**
 * Receives proactive trigger alarms. Does nothing unless [HostOnly] allows it;
 * rather than delivering directly, it enqueues a [TriggerEvaluationWorker] for
 * the trigger.
 */
class TriggerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_TRIGGER_ID) ?: return
        if (!HostOnly.allows(context)) return
        val work = OneTimeWorkRequestBuilder<TriggerEvaluationWorker>()
            .setInputData(workDataOf(TriggerEvaluationWorker.KEY_TRIGGER_ID to id))
            .build()
        // The work name is unique per trigger id and uses REPLACE, so a repeated alarm for the
        // same trigger replaces any unfinished evaluation instead of queuing a second one.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("proactive_evaluate_$id", ExistingWorkPolicy.REPLACE, work)
    }

    companion object {
        const val ACTION = "com.pritevo.app.action.PROACTIVE_TRIGGER"
        const val EXTRA_TRIGGER_ID = "triggerId"
    }
}
