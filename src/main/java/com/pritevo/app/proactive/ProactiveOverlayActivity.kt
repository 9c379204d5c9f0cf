/*
 * Shows a full-screen popup that can appear over the lock screen and switch the display on. It
 * carries a spoken conversation for one or more trigger ids, or a guided voice offer. The
 * companion object picks the route: start the activity directly, or post a high-priority
 * notification whose full-screen intent opens the same popup, keyed by the trigger id's hash.
 * onCreate reads the ids from the intent, loads the triggers and drops ids with neither an open
 * question nor an announcement. It then plays a chime first on an idle or locked phone, or starts
 * the voice flow at once. A new intent during the popup is merged, replaces the ids, or is only
 * journaled, and the first two rebuild the activity with recreate.
 */
package com.pritevo.app.proactive

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.locale.LocaleContext
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.ui.ChatVisibility
import com.pritevo.app.ui.ExternalActivityGuard
import com.pritevo.app.ui.MainActivity
import com.pritevo.app.ui.VoiceFlowStatus
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.ui.theme.NareaTheme
import com.pritevo.app.voice.ChimePlayer
import com.pritevo.app.voice.SpeechStreams
import com.pritevo.app.voice.SpeechVolume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each instance keeps the ids it was opened for in requestedIds. The static showing field points
 * at the instance between onStart and onStop, so other code can close it.
 */
class ProactiveOverlayActivity : ComponentActivity() {
    /**
     * Read by the back handler and passed to closeQuestionsOnBack. startFlow sets it before an
     * announcement. Being internal and volatile, other code in the module can also set it from
     * another thread.
     */
    @Volatile
    internal var nareaSpoke = false
    /**
     * Holds the running guided offer, announcement or voice session. It is cancelled on a button
     * press, on a new guided offer and before a restart, so the old conversation stops before the
     * activity is rebuilt.
     */
    private var voiceFlowJob: Job? = null
    /**
     * Ids this popup was opened for, in intent order. The first one is the key under which every
     * lifecycle journal line is written. The list stays empty until onCreate reads the intent.
     */
    private var requestedIds: List<String> = emptyList()
    /**
     * Elapsed realtime of the first onResume only. Zero means not resumed yet, and the back
     * handler then uses a popup age of 0 ms.
     */
    private var resumedAt = 0L
    /**
     * True only when this instance was created without saved state while the phone was idle or
     * locked. It is passed to PopupBackPolicy.
     */
    private var launchedOnSleepingPhone = false
    /**
     * Guard so the conversation starts at most once, because the chime callback and the
     * awaitFinished fallback both call startFlow.
     */
    internal var flowStarted = false

    override fun attachBaseContext(newBase: Context) {
        // Every string this activity reads, through getString or stringResource, goes through the
        // wrapped context.
        super.attachBaseContext(LocaleContext.wrap(newBase))
    }

    override fun onStart() {
        super.onStart()
        // Registers this instance as the visible popup, so finishIfShowing and isShowing can find
        // it.
        showing = this
    }

    override fun onStop() {
        // Journals the stop, with the finishing and configuration-change flags, before the static
        // reference is cleared.
        noteLeaving("onStop")
        // The field is cleared only if it still points here. A newer popup that has already
        // started must not lose its reference when the older one stops.
        if (showing === this) showing = null
        // Alleen markeren als de popup niet zelf sluit; finish() markeert zelf al.
        if (!isFinishing) ExternalActivityGuard.markLaunchingExternalActivity()
        super.onStop()
    }

    override fun finish() {
        // If onResume never ran, resumedAt is 0 and this value is the device uptime rather than a
        // popup age.
        val popupMs = SystemClock.elapsedRealtime() - resumedAt
        // Any close that calls finish on this activity passes through here, including
        // finishIfShowing and the voice flows. The journal therefore gets the popup's age and the
        // call chain that closed it.
        runCatching {
            requestedIds.firstOrNull()?.let {
                DeliveryJournal.record(
                    applicationContext,
                    it,
                    "popup finish na $popupMs ms door ${callerFrames()}",
                )
            }
        }
        // Marked here because onStop skips the mark once isFinishing is true.
        ExternalActivityGuard.markLaunchingExternalActivity()
        PopupConversation.start()
        // Volume terug en het scherm niet langer aan houden na de popup.
        restoreVolume()
        // Undoes the setTurnScreenOn(true) from onCreate on API 27 and above. It is wrapped so a
        // failure cannot keep super.finish from running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            runCatching { setTurnScreenOn(false) }
        }
        // Clears the keep-screen-on flag that onCreate added.
        runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        super.finish()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Aanraking door de gebruiker vastleggen.
        runCatching { NareaWokeScreen.markUser(applicationContext) }
    }

    override fun onDestroy() {
        noteLeaving("onDestroy")
        // finish also restores the volume. Doing it again here covers a destruction that skips
        // finish, such as recreate.
        restoreVolume()
        super.onDestroy()
    }

    /** Zet het spraakvolume terug, voor zowel de gewone als de alarm-audio. */
    private fun restoreVolume() {
        // Each stream is restored in its own runCatching, so a failure on one still lets the other
        // be restored.
        runCatching { SpeechVolume.restore(applicationContext, false) }
        runCatching { SpeechVolume.restore(applicationContext, true) }
    }

    /**
     * Entry points used from outside the activity: launching it, closing it and asking whether it
     * is visible.
     */
    companion object {
        /**
         * Extra keys read by idsFrom and by the guided-offer branch of onCreate. When both are
         * present, the array key wins over the single-id key.
         */
        const val EXTRA_INTERACTION_TRIGGER_ID = "trigger_id"
        const val EXTRA_INTERACTION_TRIGGER_IDS = "trigger_ids"
        const val EXTRA_GUIDED_OFFER_TRIGGER_ID = "guided_offer_trigger_id"
        const val EXTRA_GUIDED_OFFER_CHECK_TYPE = "guided_offer_check_type"
        const val EXTRA_GUIDED_OFFER_GOAL = "guided_offer_goal"
        internal const val POPUP_TAKEN_CONFIRM_MS = 3_000L

        // De zichtbare popup, tussen onStart en onStop.
        @Volatile
        private var showing: ProactiveOverlayActivity? = null

        /** Sluit de zichtbare popup van buitenaf, als die er is. */
        fun finishIfShowing() {
            // A local copy means a concurrent onStop clearing the field cannot turn it null
            // between the check and the use.
            val activity = showing ?: return
            runCatching {
                activity.requestedIds.firstOrNull()?.let {
                    DeliveryJournal.record(
                        activity.applicationContext,
                        it,
                        "popup van buiten gesloten door ${activity.callerFrames()}",
                    )
                }
            }
            // Cleared at once, so isShowing reports false before the posted finish runs.
            showing = null
            // finish() hoort op de UI-thread.
            activity.runOnUiThread { runCatching { activity.finish() } }
        }

        /** Opent de popup voor één uitgesproken melding. */
        fun launchForSpokenNotification(context: Context, triggerId: String): Boolean =
            launchForSession(context, listOf(triggerId))

        /** Geeft de gespreksregels door aan de chat en opent het chatscherm. */
        fun handOffToChat(context: Context, lines: List<CompanionMessage>) {
            // The lines are stored before the start, so they are in place when the chat screen
            // opens.
            ChatHandoff.put(context, lines)
            ExternalActivityGuard.markLaunchingExternalActivity()
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // this intent to it instead of stacking a new copy. NEW_TASK is needed because the
            // context may not be an activity.
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("open_chat", true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            // A refused start is only logged. The lines are handed off either way.
            val delivered = runCatching { context.startActivity(intent) }.isSuccess
            Log.i("ProactiveOverlay", "overdracht naar chatscherm: geopend=$delivered")
        }

        /**
         * Returns false for an empty list without marking anything. Otherwise it returns
         * launchPopup's result: true only when the activity was started directly, false when the
         * notification route was taken.
         */
        fun launchForSession(context: Context, triggerIds: List<String>): Boolean {
            if (triggerIds.isEmpty()) return false
            PopupOnItsWay.mark()
            // The first id keys the PendingIntent and the notification, so a whole session shares
            // the notification slot of its first trigger.
            val triggerId = triggerIds.first()
            ExternalActivityGuard.markLaunchingExternalActivity()
            val intent = Intent(context, ProactiveOverlayActivity::class.java)
                // Alle trigger-ids van de sessie gaan mee.
                .putExtra(EXTRA_INTERACTION_TRIGGER_IDS, triggerIds.toTypedArray())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return launchPopup(context, triggerId, intent)
        }

        /**
         * Unlike launchForSession, this does not call PopupOnItsWay.mark and discards the launch
         * result. onCreate recognises the offer by its trigger-id extra.
         */
        fun launchForGuidedOffer(
            context: Context,
            triggerId: String,
            checkType: String,
            goal: String,
        ) {
            ExternalActivityGuard.markLaunchingExternalActivity()
            val intent = Intent(context, ProactiveOverlayActivity::class.java)
                .putExtra(EXTRA_GUIDED_OFFER_TRIGGER_ID, triggerId)
                .putExtra(EXTRA_GUIDED_OFFER_CHECK_TYPE, checkType)
                .putExtra(EXTRA_GUIDED_OFFER_GOAL, goal)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchPopup(context, triggerId, intent)
        }

        /**
         * True from a popup's onStart until its onStop or a finishIfShowing call.
         */
        fun isShowing(): Boolean = showing != null

        /**
         * Tries the direct start when the strategy allows it. Any other route, and any failed
         * start, falls through to a notification whose full-screen intent opens the same popup.
         */
        private fun launchPopup(
            context: Context,
            triggerId: String,
            intent: Intent,
        ): Boolean {
            // The request code is triggerId.hashCode(). With FLAG_UPDATE_CURRENT, a later launch
            // for the same id replaces the extras of the earlier PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                triggerId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Kies de route: de Activity direct starten, of terugvallen op een
            // melding met fullScreenIntent.
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // Before Android 14 no runtime check is made. From Android 14 on, the
            // NotificationManager is asked, and a null manager counts as not allowed.
            val canUseFullScreenIntent = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                notificationManager?.canUseFullScreenIntent() == true
            val canDrawOverlay = OverlayPermission.isGranted(context)
            val isAwake = PhoneIdleState.isAwakeAndUnlocked(context)
            val launch = PopupLaunchStrategy.choose(
                ChatVisibility.isVisible,
                isAwake,
                canUseFullScreenIntent,
                canDrawOverlay,
            )
            Log.i(
                "ProactiveOverlay",
                "popup route=$launch (fsi=$canUseFullScreenIntent overlay=$canDrawOverlay awake=$isAwake)",
            )
            runCatching { DeliveryJournal.record(context, triggerId, "route=${launch.name} fsi=$canUseFullScreenIntent overlay=$canDrawOverlay awake=$isAwake") }
            if (launch == PopupLaunch.DIRECT_ACTIVITY ||
                launch == PopupLaunch.OVERLAY_ACTIVITY
            ) {
                // true means the popup is on its way without a notification.
                if (runCatching { context.startActivity(intent) }.isSuccess) {
                    return true
                }
                // Falls through to the notification, so the user still has a way into the popup.
                Log.w("ProactiveOverlay", "direct startActivity refused \u2014 falling back to notification")
            }
            if (launch == PopupLaunch.NO_POPUP_POSSIBLE) {
                // Onthouden dat de toestemming nodig is, voor de volgende keer dat de app opent.
                FullScreenIntentPermission.markNeeded(context)
                Log.w("ProactiveOverlay", "no popup route available \u2014 asking for the grant on next app open")
            }
            // Creating the channel on every launch is harmless, because the system keeps the
            // user's settings for a channel that already exists.
            val channelId = "narea_proactive"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    context.getString(R.string.proactive_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = context.getString(R.string.proactive_notification_channel_description)
                    enableVibration(true)
                    setBypassDnd(true)
                }
                notificationManager?.createNotificationChannel(channel)
            }
            // Posted under triggerId.hashCode(). onCreate cancels that same id for stale triggers
            // and guided offers, so opening the popup clears its own notification.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(context.getString(R.string.proactive_notification_title))
                .setContentText(context.getString(R.string.proactive_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .build()
            val managerCompat = NotificationManagerCompat.from(context)
            runCatching { managerCompat.notify(triggerId.hashCode(), notification) }
            // false means the popup was not started directly, even when the notification was
            // posted.
            return false
        }
    }

    // De trigger-id's uit een intent, gedeeld door de start en het nieuwe-intent pad.
    private fun idsFrom(intent: Intent?): List<String> =
        intent?.getStringArrayExtra(EXTRA_INTERACTION_TRIGGER_IDS)?.toList()
            ?: intent?.getStringExtra(EXTRA_INTERACTION_TRIGGER_ID)?.let(::listOf)
            ?: emptyList()

    /** Sluit de open vragen van deze popup af wanneer de gebruiker terug drukt. */
    private fun closeQuestionsOnBack() {
        // Copies the ids and the spoke flag on the main thread. The top-level function of the same
        // name then runs on an IO scope not tied to the activity, so the closing finishes even
        // after the popup is destroyed.
        val application = applicationContext
        val triggerIds = requestedIds.toList()
        val spoke = nareaSpoke
        CoroutineScope(Dispatchers.IO).launch {
            // The full package name is needed because the member function of the same name would
            // otherwise shadow the top-level one.
            com.pritevo.app.proactive.closeQuestionsOnBack(application, triggerIds, spoke)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Een nieuw spraakaanbod vervangt de huidige popup.
        if (intent.getStringExtra(EXTRA_GUIDED_OFFER_TRIGGER_ID) != null) {
            // The running conversation is stopped before the activity is rebuilt for the new
            // offer.
            voiceFlowJob?.cancel()
            // recreate() leest de extras uit de eigen intent, dus die gaat eerst om.
            setIntent(intent)
            recreate()
            return
        }
        // Ids already in this popup are dropped, so a repeated launch for the same session changes
        // nothing.
        val incoming = idsFrom(intent).filter { it !in requestedIds }
        if (incoming.isEmpty()) return
        lifecycleScope.launch {
            // Source types are looked up in the database. Ids with no row are left out of both
            // lists given to OverlayArrivals.
            val dao = NareaDatabase.get(applicationContext).triggerCandidateDao()
            val current = requestedIds.mapNotNull { dao.get(it)?.sourceType }
            val newcomers = incoming.mapNotNull { dao.get(it)?.sourceType }
            val arrival = OverlayArrivals.decide(current, newcomers)
            Log.i("ProactiveOverlay", "tweede trigger tijdens popup: $arrival ${incoming.joinToString(",")}")
            when (arrival) {
                // De lopende popup houdt voorrang; de nieuwe triggers worden alleen vastgelegd.
                OverlayArrival.IGNORE -> incoming.forEach { id ->
                    runCatching { DeliveryJournal.record(applicationContext, id, "wacht: wekker loopt in de popup") }
                }
                OverlayArrival.REPLACE -> restartWith(incoming)
                // MERGE keeps the current ids first, so the current trigger stays the journal key
                // and heads the living list. For example, [a] plus incoming [b] restarts with [a,
                // b].
                OverlayArrival.MERGE -> restartWith(requestedIds + incoming)
            }
        }
    }

    // Start de popup opnieuw met andere trigger-ids; het lopende spraakgesprek stopt eerst.
    private fun restartWith(ids: List<String>) {
        // Cancelled first, so the old session stops before the activity is rebuilt.
        voiceFlowJob?.cancel()
        // The copy keeps every other extra of the current intent but the guided offer's, which
        // onCreate would run again in place of the ids. A leftover single-id extra does not
        // matter, because idsFrom prefers the array.
        setIntent(Intent(intent).apply { removeExtra(EXTRA_GUIDED_OFFER_TRIGGER_ID) }
            .putExtra(EXTRA_INTERACTION_TRIGGER_IDS, ids.toTypedArray()))
        // recreate builds a new instance through onCreate with the replaced intent, so every field
        // starts fresh. savedInstanceState is then non-null, which keeps launchedOnSleepingPhone
        // false on the new instance.
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Only the first resume is kept, so later resumes after onPause do not reset the popup age
        // used by finish and the back handler.
        if (resumedAt == 0L) resumedAt = SystemClock.elapsedRealtime()
        runCatching {
            // The display can be null, and the journal then shows -1 and ?.
            val display = display
            requestedIds.firstOrNull()?.let {
                DeliveryJournal.record(
                    applicationContext,
                    it,
                    "popup vooraan: scherm ${display?.displayId ?: -1} (${display?.name ?: "?"}), " +
                        screenNote(),
                )
            }
        }
    }

    /** De aanroepers van deze plek, hoogstens acht frames, voor het journaal. */
    private fun callerFrames(): String =
        Throwable().stackTrace
            .drop(2)
            .take(8)
            .joinToString(" < ") { frame ->
                "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}"
            }
            .ifEmpty { "onbekend" }

    /** Schermbreedte en vouwstand; open vanaf een kleinste breedte van 600dp. */
    private fun screenNote(): String {
        // For example, a smallest width of 412dp gives dicht, and 673dp gives open.
        val configuration = resources.configuration
        val half = if (configuration.smallestScreenWidthDp >= 600) "open" else "dicht"
        return "${configuration.screenWidthDp}dp breed, telefoon $half"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Called only for configuration changes this activity handles without a restart. The new
        // width and fold state are journaled under the first id.
        super.onConfigurationChanged(newConfig)
        runCatching {
            requestedIds.firstOrNull()?.let {
                DeliveryJournal.record(applicationContext, it, "popup: scherm gewisseld, ${screenNote()}")
            }
        }
    }

    override fun onPause() {
        // Journaled before super.onPause, under the first requested id. Nothing is written when
        // the list is empty.
        runCatching {
            requestedIds.firstOrNull()?.let {
                DeliveryJournal.record(applicationContext, it, "popup niet meer vooraan")
            }
        }
        super.onPause()
    }

    /** Leesbare naam van de schermstatus, voor het journaal. */
    private fun displayStateName(): String = runCatching {
        // Wrapped because reading the display can throw. Both doze states map to the same name.
        when (display?.state) {
            Display.STATE_OFF -> "uit"
            Display.STATE_ON -> "aan"
            Display.STATE_ON_SUSPEND -> "aan-gepauzeerd"
            Display.STATE_DOZE -> "doze"
            Display.STATE_DOZE_SUSPEND -> "doze"
            Display.STATE_VR -> "vr"
            null -> "onbekend"
            else -> "anders"
        }
    }.getOrElse { "onbekend" }

    /** Legt vast dat het gesprek werd geannuleerd voordat Narea iets zei. */
    internal fun noteCancelledBeforeSpeaking(triggerId: String) {
        // Called from outside this file. The flags and the screen state show whether the popup was
        // closing or being rebuilt at that moment.
        runCatching {
            DeliveryJournal.record(
                applicationContext,
                triggerId,
                "gesprek geannuleerd voor de eerste zin: isFinishing=$isFinishing, " +
                    "isChangingConfigurations=$isChangingConfigurations, scherm=${displayStateName()}",
            )
        }
    }

    private fun noteLeaving(moment: String) {
        // Shared by onStop and onDestroy. Nothing is written before onCreate has filled
        // requestedIds.
        runCatching {
            requestedIds.firstOrNull()?.let {
                DeliveryJournal.record(
                    applicationContext,
                    it,
                    "popup $moment: isFinishing=$isFinishing, isChangingConfigurations=$isChangingConfigurations, " +
                        "scherm=${displayStateName()}",
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PopupConversation.start()
        enableEdgeToEdge()
        // Onthouden dat deze popup een slapende of vergrendelde telefoon wekte.
        if (savedInstanceState == null && PhoneIdleState.isIdleOrLocked(applicationContext)) {
            // The null-state check means a recreate after restartWith or a configuration change
            // does not mark the wake again.
            launchedOnSleepingPhone = true
            runCatching { NareaWokeScreen.mark(applicationContext) }
        }
        // Terug sluit de popup, tenzij PopupBackPolicy de druk nog wil negeren.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Popup age in ms, or 0 if never resumed. For example, a popup resumed 1200 ms ago
                // gives 1200, which PopupBackPolicy weighs together with the wake flag and
                // nareaSpoke.
                val popupMs = if (resumedAt == 0L) 0L
                    else SystemClock.elapsedRealtime() - resumedAt
                // A swallowed press only writes a journal line, and the callback stays enabled for
                // the next press.
                if (PopupBackPolicy.swallowBack(launchedOnSleepingPhone, nareaSpoke, popupMs)) {
                    runCatching {
                        requestedIds.firstOrNull()?.let {
                            DeliveryJournal.record(
                                applicationContext,
                                it,
                                "terug genegeerd na $popupMs ms: Narea sprak nog niet",
                            )
                        }
                    }
                    return
                }
                // Open vragen afsluiten voordat de popup verdwijnt.
                closeQuestionsOnBack()
                // Disabled before re-dispatching, so the press reaches the next handler or the
                // default finish instead of this callback catching its own dispatch.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // From API 27 the activity calls replace the window flags. Both let the popup show over
        // the lock screen and switch the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keeps the display on for the whole popup. finish clears the flag again.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Alleen een onbeveiligd toetsenslot wordt weggehaald.
        val keyguard = getSystemService(KeyguardManager::class.java)
        // A dismissal is requested only when no secure lock is set. A secure lock stays in place,
        // and the popup shows over it.
        if (keyguard != null && !keyguard.isKeyguardSecure) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                keyguard.requestDismissKeyguard(this, null)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            }
        }

        // Read before setContent, so the Compose tree, the collector and the database lookup below
        // all see the same list.
        requestedIds = idsFrom(intent)
        val requested = requestedIds
        val triggerId = requested.firstOrNull()

        // Huidige vraag en actieve stemfase; die laatste bepaalt ook de achtergrondkleur.
        val questionState = mutableStateOf<String?>(null)
        // The State objects are passed to resolveOption, runVoiceSession and announceAndClose, so
        // code outside this method can update the screen. The delegated vars read and write the
        // same state.
        var questionText by questionState
        val voiceStatusState = mutableStateOf<VoiceFlowStatus?>(null)
        var voiceStatus by voiceStatusState
        // De antwoordknoppen; leeg zolang er geen opties zijn.
        var options by mutableStateOf<List<InteractionOption>>(emptyList())
        // Eén knopdruk tegelijk.
        val resolvingState = mutableStateOf(false)
        // Set on the first tap and read by every button, so a second tap before the first is
        // resolved does nothing.
        var resolving by resolvingState
        // Uitkomst van een medicijnbevestiging, getoond voordat de popup sluit.
        val pendingTakenState = mutableStateOf<Pair<DoseKey, String>?>(null)
        var pendingTaken by pendingTakenState
        val takenOutcomeState = mutableStateOf<TakenOutcome?>(null)
        var takenOutcome by takenOutcomeState

        // Launches the overload that takes the state holders. The holders are passed instead of
        // their values, so that function can write results back to the screen.
        fun resolveOption(id: String, option: InteractionOption) {
            lifecycleScope.launch {
                resolveOption(
                    this,
                    id,
                    option,
                    takenOutcomeState,
                    pendingTakenState,
                    resolvingState,
                    voiceStatusState,
                    questionState,
                )
            }
        }

        setContent {
            NareaTheme {
                val palette = LocalNareaColors.current
                // Applies the palette again whenever LocalNareaColors changes.
                LaunchedEffect(palette) { applyPalette(palette) }
                // De achtergrond volgt de stemfase; zonder fase de gewone achtergrond.
                val rawBackground = voiceStatus?.ambient(LocalNareaColors.current)
                    ?: MaterialTheme.colorScheme.background
                // Zachte overgang tussen de kleuren in plaats van een harde wissel.
                val background by animateColorAsState(
                    targetValue = rawBackground,
                    label = "ambient",
                )
                // Text color follows the voice phase the same way the background does.
                val contentColor = voiceStatus?.contentColor(LocalNareaColors.current)
                    ?: MaterialTheme.colorScheme.onBackground
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = background,
                ) {
                    // De inhoud blijft binnen de veilige tekenruimte van het scherm.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_narea_logo),
                            contentDescription = null,
                            modifier = Modifier
                                .size(96.dp)
                                .padding(bottom = 16.dp),
                        )
                        // Zonder gespreksregels de vraag zelf, anders het gesprek.
                        val convo = PopupConversation.lines
                        // An empty conversation shows the question, or the placeholder until the
                        // database lookup sets it.
                        if (convo.isEmpty()) {
                            Text(
                                text = questionText
                                    ?: stringResource(R.string.proactive_question_placeholder),
                                style = MaterialTheme.typography.headlineMedium,
                                color = contentColor,
                            )
                        } else {
                            PopupConversationView(
                                convo,
                                contentColor,
                                Modifier.weight(1f, fill = false),
                            )
                        }
                        // Status van de medicijnbevestiging.
                        val taken = pendingTaken
                        // A pending medication confirmation replaces both the buttons and the
                        // status text. While its outcome is still null, the text stays empty.
                        if (taken != null) {
                            Text(
                                text = when (takenOutcome) {
                                    TakenOutcome.NOTED ->
                                        stringResource(R.string.proactive_medication_taken_noted, taken.second)
                                    TakenOutcome.ALREADY ->
                                        stringResource(R.string.companion_medication_already_noted)
                                    TakenOutcome.FAILED ->
                                        stringResource(R.string.proactive_medication_taken_failed)
                                    null -> ""
                                },
                                style = MaterialTheme.typography.headlineSmall,
                                color = contentColor,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 24.dp),
                            )
                        } else if (options.isEmpty()) {
                        // Statustekst van de stemfase.
                        Text(
                            text = voiceStatus?.label ?: "",
                            style = MaterialTheme.typography.headlineSmall,
                            color = contentColor,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 24.dp),
                        )
                        } else {
                        // For example, options [Yes, No, Later] give one filled button and two
                        // outlined ones. All of them are disabled while resolving is true.
                        options.forEachIndexed { index, option ->
                            val onClick = {
                                val id = triggerId
                                if (!resolving && id != null) {
                                    // Set before the voice job is cancelled and the answer is
                                    // resolved, so every button disables in the same frame.
                                    resolving = true
                                    // Een lopend spraakgesprek stopt bij een knopdruk.
                                    voiceFlowJob?.cancel()
                                    resolveOption(id, option)
                                }
                            }
                            // De eerste keuze krijgt een gevulde knop, de rest een omlijnde.
                            val modifier = Modifier
                                .fillMaxWidth(0.85f)
                                .padding(top = 16.dp)
                                .heightIn(min = 64.dp)
                            val padding = PaddingValues(horizontal = 12.dp, vertical = 12.dp)
                            if (index == 0) {
                                Button(
                                    onClick = onClick,
                                    enabled = !resolving,
                                    modifier = modifier,
                                    contentPadding = padding,
                                ) {
                                    Text(
                                        text = option.label,
                                        style = MaterialTheme.typography.titleMedium,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            } else {
                                OutlinedButton(
                                    onClick = onClick,
                                    enabled = !resolving,
                                    modifier = modifier,
                                    contentPadding = padding,
                                ) {
                                    Text(
                                        text = option.label,
                                        style = MaterialTheme.typography.titleMedium,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        }
                    }
                }
            }
        }
        // Een spraakaanbod: de melding ervan opruimen en het begeleide gesprek voeren.
        val offerTriggerId = intent?.getStringExtra(EXTRA_GUIDED_OFFER_TRIGGER_ID)
        if (offerTriggerId != null) {
            // Missing extras become empty strings instead of null.
            val offerCheckType = intent?.getStringExtra(EXTRA_GUIDED_OFFER_CHECK_TYPE).orEmpty()
            val offerGoal = intent?.getStringExtra(EXTRA_GUIDED_OFFER_GOAL).orEmpty()
            // Uses the same hash of the trigger id that launchPopup posted the notification under.
            runCatching {
                NotificationManagerCompat.from(applicationContext)
                    .cancel(offerTriggerId.hashCode())
            }
            voiceFlowJob = lifecycleScope.launch {
                // Het spraakvolume hoorbaar maken.
                SpeechVolume.ensureAudible(applicationContext)
                ProactiveVoiceAnswerFlow.runGuidedOffer(
                    applicationContext,
                    offerTriggerId,
                    offerCheckType,
                    offerGoal,
                    { voiceStatus = it },
                    { questionText = it },
                )
                // The popup closes as soon as runGuidedOffer returns. If the job is cancelled
                // while it is suspended, this line is not reached.
                finish()
            }
            // Returns before the trigger path, so a guided offer never starts the medication
            // collector or the database lookup below.
            return
        }
        // With no id there is nothing to show, so the popup closes at once.
        if (triggerId == null) { finish(); return }

        // Reageren wanneer een dosis elders als afgehandeld wordt gemeld.
        lifecycleScope.launch {
            // Collects for as long as the lifecycle scope lives, which ends with onDestroy.
            MedicationTakenElsewhere.closed.collect(
                TakenDoseCollector(
                    activity = this@ProactiveOverlayActivity,
                    requestedIds = requested,
                    scope = this,
                    pendingTaken = pendingTakenState,
                    triggerId = triggerId,
                ),
            )
        }

        lifecycleScope.launch {
            val database = NareaDatabase.get(applicationContext)
            // Only interactions still awaiting a response count as open questions.
            val openInteractions = database.proactiveInteractionDao().awaitingResponse()
            val openInteractionIds = openInteractions.map { it.triggerId }.toSet()
            val requestedTriggers = requested.mapNotNull { database.triggerCandidateDao().get(it) }
            val announcementTriggerIds = requestedTriggers
                .filter {
                    OverlayAnnouncement.isAnnouncement(
                        sourceType = it.sourceType,
                        hasOptions = it.interactionOptions.isNotEmpty(),
                        spokenMessage = it.spokenMessage,
                    )
                }
                .map { trigger ->
                    trigger.id
                }.toSet()
            // Keeps the requested order. For example, requested [a, b, c] with a open and c an
            // announcement gives [a, c].
            val livingTriggerIds = requested.filter {
                it in openInteractionIds || it in announcementTriggerIds
            }
            // When every living id is an announcement, announceAndClose is used. A single open
            // question among them sends the whole list to runVoiceSession. An empty list makes
            // this false, and the next check handles that case.
            val announcementOverlay = livingTriggerIds.isNotEmpty() &&
                livingTriggerIds.all { it in announcementTriggerIds }

            // Geen open vraag en geen aankondiging: stil afbreken en de meldingen opruimen.
            if (livingTriggerIds.isEmpty()) {
                Log.w("ProactiveOverlay", "stille uitgang: geen openstaande vraag voor ${requested.joinToString(",")}")
                requested.forEach { staleId ->
                    runCatching { DeliveryJournal.record(applicationContext, staleId, "stil afgebroken: geen openstaande vraag") }
                    // Cancels each stale notification under the same hash launchPopup used.
                    NotificationManagerCompat.from(applicationContext).cancel(staleId.hashCode())
                }
                finish()
                return@launch
            }
            // The first living id is the current trigger. If its row has vanished since the lookup
            // above, the popup closes.
            val currentTrigger = database.triggerCandidateDao().get(livingTriggerIds.first()) ?: run { finish(); return@launch }
            questionText = currentTrigger.visualMessage
            options = currentTrigger.interactionOptions
            // Alleen op een slapende of vergrendelde telefoon klinkt eerst de bel.
            val sleeping = PhoneIdleState.isIdleOrLocked(applicationContext)
            // Meldingen van open triggers die na de popup niet mogen blijven staan.
            val answerableSignals = requestedTriggers
                .filter {
                    // Only living triggers whose source type may not keep its notification after
                    // the popup are passed on as answerable.
                    it.id in livingTriggerIds && !CheckNotification.mayStayAfterPopup(it.sourceType)
                }
                .map { it.id }
            // The trigger's source type decides between alarm and ordinary audio, for both the
            // chime and the volume.
            val alarmAudio = currentTrigger.sourceType.usesAlarmAudio
            val chimeUsage = SpeechStreams.usageFor(alarmAudio)

            fun startFlow() {
                // Hooguit één keer starten.
                if (flowStarted) return
                // Skips the start when the popup was closed during the chime, and the journal
                // notes that.
                if (isFinishing || isDestroyed) {
                    runCatching { DeliveryJournal.record(applicationContext, currentTrigger.id, "gesprek niet gestart: popup was al gesloten") }
                    return
                }
                // Set before any launch, so the second caller, the chime callback or the fallback,
                // returns at once.
                flowStarted = true
                runCatching {
                    DeliveryJournal.record(applicationContext, currentTrigger.id,
                        "gesprek start na ${SystemClock.elapsedRealtime() - resumedAt} ms (open: ${livingTriggerIds.joinToString(",") { it.take(8) }})")
                }
                if (announcementOverlay) {
                    // Marked before the announcement plays, so the back handler and
                    // closeQuestionsOnBack treat the popup as spoken.
                    nareaSpoke = true
                    voiceFlowJob = lifecycleScope.launch {
                        announceAndClose(this@ProactiveOverlayActivity, currentTrigger, sleeping, resolvingState)
                    }
                    return
                }
                voiceFlowJob = lifecycleScope.launch {
                    runVoiceSession(
                        this@ProactiveOverlayActivity,
                        livingTriggerIds,
                        currentTrigger,
                        answerableSignals,
                        voiceStatusState,
                        questionState,
                        resolvingState,
                    )
                }
            }

            if (sleeping) {
                // The callback starts the flow when the chime reports its end.
                ChimePlayer.playRepeated(applicationContext, usage = chimeUsage) { startFlow() }
                // Vangnet: het gesprek start ook als de bel zijn einde niet meldt.
                lifecycleScope.launch {
                    // Whichever of the callback or this wait comes first starts the flow, and
                    // flowStarted turns the other into a no-op.
                    ChimePlayer.awaitFinished()
                    startFlow()
                }
            } else {
                // On an awake phone there is no chime. The volume of the stream the trigger uses
                // is made audible, and the conversation starts at once.
                SpeechVolume.ensureAudible(applicationContext, alarmAudio)
                startFlow()
            }
        }
    }
}
