package com.pritevo.app.proactive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Vuurmoment: zodra het scherm uitgaat of een gesprek eindigt, is het toestel
 * net weer vrij — dan kijkt [DeferredTriggerRecheckWorker] opnieuw of iets wat
 * intussen bewaard lag alsnog mag vuren.
 */
class PhoneFreeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only SCREEN_OFF arrives here; call ends come through the mode listener, not a broadcast.
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                // Scherm uit: een door Narea gewekt scherm is dan niet meer gewekt.
                runCatching { NareaWokeScreen.clear(context) }
                // Example: screen off at t=0 gives a recheck at about t=20 s.
                recheckAfter(context, SCREEN_OFF_GRACE_MS)
            }
        }
    }

    companion object {
        private const val WORK_NAME = "proactive_phone_free_recheck"

        /** Wachttijd na scherm uit voordat opnieuw gekeken wordt. */
        const val SCREEN_OFF_GRACE_MS = 20_000L

        /** Wachttijd na het einde van een gesprek voordat opnieuw gekeken wordt. */
        const val CALL_END_GRACE_MS = 20_000L

        /** Vuur-preconditie (scherm uit), testbaar. */
        fun isDeliveryMoment(action: String?): Boolean =
            action == Intent.ACTION_SCREEN_OFF

        fun isCallEnd(oldMode: Int, newMode: Int): Boolean =
            PhoneBusy.isCallMode(oldMode) && !PhoneBusy.isCallMode(newMode)

        /**
         * SCREEN_OFF is only delivered to receivers registered at runtime, hence this filter
         * instead of a manifest entry.
         */
        private val FILTER = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }

        /** Registreer de receiver op SCREEN_OFF en de einde-gesprek-luisteraar. */
        fun register(context: Context) {
            // A failed receiver registration is swallowed so the call-end listener still gets
            // registered.
            runCatching {
                if (screenOffReceiver == null) {
                    val receiver = PhoneFreeReceiver()
                    ContextCompat.registerReceiver(
                        context.applicationContext,
                        receiver,
                        FILTER,
                        ContextCompat.RECEIVER_NOT_EXPORTED,
                    )
                    screenOffReceiver = receiver
                }
            }
            registerCallEndListener(context)
        }

        /**
         * Einde gesprek via [AudioManager.OnModeChangedListener], alleen op
         * Android 12+ (API 31). Wordt maar één keer geregistreerd.
         */
        private fun registerCallEndListener(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            runCatching {
                // This return leaves registerCallEndListener, so repeated register calls add at
                // most one listener.
                if (callEndListener != null) return
                val audio = context
                    .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    ?: return
                // The application context is captured so the listener never holds an activity.
                val app = context.applicationContext
                // Seeded with the current mode, so a call already running at registration is
                // caught when it ends.
                var last = audio.mode
                val listener = AudioManager.OnModeChangedListener { now ->
                    val old = last
                    last = now
                    // Only a call mode to non-call mode step counts; a ringing phone that goes
                    // back to normal does not.
                    if (isCallEnd(old, now)) recheckAfter(app, CALL_END_GRACE_MS)
                }
                audio.addOnModeChangedListener(
                    ContextCompat.getMainExecutor(app),
                    listener,
                )
                // Set only after a successful add, so a failure leaves null and a later register
                // retries.
                callEndListener = listener
            }
        }

        // Sterke verwijzing, zodat de listener niet wegvalt.
        private var callEndListener: AudioManager.OnModeChangedListener? = null

        // De eenmalig geregistreerde SCREEN_OFF-receiver.
        private var screenOffReceiver: PhoneFreeReceiver? = null

        private fun recheckAfter(context: Context, delayMs: Long) {
            val request = OneTimeWorkRequest.Builder(DeferredTriggerRecheckWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build()
            // REPLACE keeps one pending recheck and restarts the delay: screen off at t=0 and call
            // end at t=10 s give one run at t=30 s.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
