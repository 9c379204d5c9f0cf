/*
 * Takes the trigger id from WorkManager input data, hands it to ProactiveEngine.evaluate, then
 * reports success.
 */
package com.pritevo.app.proactive

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Evaluates the trigger named in its input data through [ProactiveEngine]. */
class TriggerEvaluationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // If the input has no id, the work fails at once and nothing is evaluated.
        val id = inputData.getString(KEY_TRIGGER_ID) ?: return Result.failure()
        ProactiveEngine.evaluate(applicationContext, id)
        return Result.success()
    }

    companion object {
        const val KEY_TRIGGER_ID = "triggerId"
    }
}
