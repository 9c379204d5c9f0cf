package com.pritevo.app.proactive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.GuidedTurnMessage
import com.pritevo.app.net.NareaApi
import com.pritevo.app.profile.readString
import com.pritevo.app.ui.ChatVisibility
import com.pritevo.app.ui.MainActivity
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.SpeechStreams
import com.pritevo.app.voice.TextToSpeechManager
import java.time.LocalTime

/**
 * Gedeelde afhandeling van een begeleid hulpgesprek: aanbieden, oppakken, beurten verwerken,
 * herinneren en afsluiten.
 */
object GuidedHelpSession {

    /** Markering voor de opening van een begeleid gesprek. */
    const val OPENING_MARKER = "(begin)"

    private const val TAG = "GuidedHelpSession"

    /**
     * Biedt begeleide hulp aan via het overlay. De sessie start pas bij het oppakken
     * ([acceptOffer]).
     */
    suspend fun begin(context: Context, triggerId: String, checkType: String, goal: String) {
        // Runs under the same turn lock as takeTurn and speakReminder, so an offer is never
        // launched while a turn or reminder for another session is still being handled.
        ProactiveVoiceAnswerFlow.withTurnLock {
            val app = context.applicationContext
            // Had de host het gesprek zelf al afgesloten, dan geen hulpaanbod; wel de levering
            // en de uitkomst vastleggen.
            if (HostClosedGate.closedByHost(app, triggerId)) {
                Log.i(TAG, "geen hulpaanbod: de host sloot dit gesprek zelf af ($triggerId)")
                // A failing journal write must not stop the outcome from being recorded.
                runCatching {
                    DeliveryJournal.record(app, triggerId, "hulp niet aangeboden: host sloot het gesprek af")
                }
                recordOfferOutcome(app, goal, "hulp niet aangeboden voor '$goal': de host had het gesprek al afgesloten")
                return@withTurnLock
            }
            ProactiveOverlayActivity.launchForGuidedOffer(app, triggerId, checkType, goal)
        }
    }

    /**
     * Oppakken van een begeleid hulpaanbod: de sessie starten en de chat openen via de gekozen
     * route. Lukt direct openen niet, dan volgt een notificatie.
     */
    internal suspend fun acceptOffer(context: Context, triggerId: String, checkType: String, goal: String) {
        val app = context.applicationContext
        val storage = GuidedHelpStore.of(app)
        // Er loopt maar één begeleide hulpsessie tegelijk: een lopende sessie wordt eerst
        // afgesloten en als overschreven vastgelegd.
        GuidedHelpStore.current(storage)?.let { prev ->
            close(app, prev, "hulp aangeboden voor '${prev.goal}', overschreven door een nieuwe overdracht")
        }
        // Started only after any previous session is closed, because close clears the store that
        // start writes into.
        GuidedHelpStore.start(storage, triggerId, checkType, goal, System.currentTimeMillis())
        val chat = Intent(app, MainActivity::class.java).apply {
            putExtra("open_chat", true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val nm = app.getSystemService(NotificationManager::class.java)
        // Below Android 14 a full-screen intent needs no runtime grant and is treated as
        // available; from 14 on, only a granted permission counts.
        val canFsi = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            nm?.canUseFullScreenIntent() == true
        val canOverlay = OverlayPermission.isGranted(app)
        val awake = PhoneIdleState.isAwakeAndUnlocked(app)
        val route = PopupLaunchStrategy.choose(ChatVisibility.isVisible, awake, canFsi, canOverlay)
        Log.i(
            TAG,
            "overdracht route=$route (fsi=$canFsi overlay=$canOverlay awake=$awake)",
        )
        // De gekozen route in het leveringsjournaal, zodat achteraf na te gaan is waarom iets
        // wel of niet in beeld kwam.
        runCatching {
            DeliveryJournal.record(app, triggerId, "route=${route.name} fsi=$canFsi overlay=$canOverlay awake=$awake")
        }

        var opened = false
        if (route == PopupLaunch.DIRECT_ACTIVITY || route == PopupLaunch.OVERLAY_ACTIVITY) {
            // Starting an activity from the background can throw; the exception becomes a failed
            // open and falls through to the notification instead of aborting the offer.
            opened = runCatching { app.startActivity(chat) }.isSuccess
            if (!opened) {
                Log.w(TAG, "directe startActivity geweigerd — terugval op notificatie")
            }
        }
        if (!opened) {
            // Geen enkele popup mogelijk: onthouden dat de full-screen-toestemming nodig is.
            if (route == PopupLaunch.NO_POPUP_POSSIBLE) FullScreenIntentPermission.markNeeded(app)
            val channelId = "narea_proactive"
            // Channels exist only from Android 8; creating an existing channel again changes at
            // most its name and description, not the importance a user set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = NotificationChannel(
                    channelId,
                    app.getString(R.string.proactive_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = app.getString(R.string.proactive_notification_channel_description)
                    enableVibration(true)
                    setBypassDnd(true)
                }
                nm?.createNotificationChannel(ch)
            }
            // The trigger's hash is both the request code here and the notification id below, so a
            // repeated offer for the same trigger replaces its notification, and
            // FLAG_UPDATE_CURRENT refreshes the intent's extras.
            val pi = PendingIntent.getActivity(
                app,
                triggerId.hashCode(),
                chat,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(app, channelId)
                .setSmallIcon(app.applicationInfo.icon)
                .setContentTitle(app.getString(R.string.proactive_notification_title))
                .setContentText(app.getString(R.string.proactive_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build()
            runCatching { NotificationManagerCompat.from(app).notify(triggerId.hashCode(), notification) }
        }
        // Bewaker voor herinnering en afsluiten na tien minuten.
        GuidedHelpReceiver.arm(app, 600_000L)
    }

    /**
     * Legt de uitkomst van een hulpaanbod vast in het gezinsjournaal. Een lege samenvatting
     * wordt vervangen door een standaardregel met het doel.
     */
    internal suspend fun recordOfferOutcome(app: Context, goal: String, summary: String) {
        // Without a household nothing is recorded and no error surfaces.
        val householdId = HouseholdSession.householdId(app) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
        runCatching {
            api.addJournalEvent(householdId, "guided_help", summary.ifBlank { "hulp aangeboden voor '$goal'" })
        }
    }

    /**
     * Verwerkt één beurt van de host: stuurt de geschiedenis naar de cloud, slaat het antwoord
     * op en sluit de sessie als het gesprek klaar is.
     *
     * [speakReply] bepaalt alleen of het antwoord wordt uitgesproken.
     */
    suspend fun takeTurn(
        context: Context,
        spoken: String,
        speakReply: Boolean = true,
    ): GuidedTurnResult = ProactiveVoiceAnswerFlow.withTurnLock {
        val app = context.applicationContext
        val storage = GuidedHelpStore.of(app)
        val state = GuidedHelpStore.current(storage) ?: return@withTurnLock GuidedTurnResult("", true)

        val now = System.currentTimeMillis()
        // Is de sessie volgens de beslisregel voorbij, dan wordt ze gesloten.
        if (GuidedHelpDecision.decide(state.startedAt, state.lastActivityAt, now, state.reminderSent, state.turns)
            == GuidedHelpOutcome.CLOSE
        ) {
            close(app, state, null)
            return@withTurnLock GuidedTurnResult("", true)
        }

        val householdId = HouseholdSession.householdId(app)
        if (householdId == null) {
            // Zonder huishouden is geen gesprek met de cloud mogelijk.
            close(app, state, null)
            return@withTurnLock GuidedTurnResult("", true)
        }

        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
        // The new host line goes only into the request; it reaches the stored history once an
        // answer arrives.
        val messages = state.history.map { GuidedTurnMessage(it.role, it.text) } +
            GuidedTurnMessage("host", spoken)

        val answer = runCatching {
            api.guidedTurn(
                householdId,
                state.goal,
                messages,
                profileFor(app),
                CompanionIdentity.customNameOrNull(app),
            )
        }.getOrNull()

        if (answer == null) {
            // Cloud onbereikbaar: excuus geven, de sessie blijft open.
            val say = app.getString(R.string.guidedhelp_cloud_error)
            if (speakReply) speakOnce(app, say)
            // The turn is not recorded here, so a failed call leaves the turn count and history
            // untouched.
            return@withTurnLock GuidedTurnResult(say, false)
        }

        // Een beurt telt pas mee als er een antwoord is.
        GuidedHelpStore.recordTurn(storage, now)
        GuidedHelpStore.appendHistory(storage, spoken, answer.reply, GuidedHelpDecision.MAX_HISTORY_PAIRS)
        if (speakReply) speakOnce(app, answer.reply)

        if (!answer.done) return@withTurnLock GuidedTurnResult(answer.reply, false)

        // De cloud meldt het gesprek als voltooid: sluiten en de uitkomst vastleggen.
        close(app, state, answer.outcomeNl)
        GuidedTurnResult(answer.reply, true)
    }

    /**
     * Spreekt de herinnering van de begeleide hulp uit, tenzij die niet meer bij het tijdstip
     * past of nachtrust of een lopend stiltevenster dat verbiedt.
     */
    suspend fun speakReminder(app: Context, state: GuidedHelpState) {
        ProactiveVoiceAnswerFlow.withTurnLock {
            // An unknown checkType makes valueOf throw; the result is then null, which skips the
            // time-of-day check but still applies night rest.
            val source = runCatching { TriggerSourceType.valueOf(state.checkType) }.getOrNull()
            if (source != null && !TimeOfDayFit.fits(source, LocalTime.now())) {
                android.util.Log.i(TAG, "herinnering onderdrukt: past niet meer bij dit tijdstip (checkType=${state.checkType})")
                return@withTurnLock
            }

            val now = System.currentTimeMillis()
            // With no known bedtime the default one applies.
            val bedtime = hostBedtime(app) ?: GuidedHelpNightRest.DEFAULT_BEDTIME
            val quietActive = quietWindowActiveNow(app, now, source)
            if (!GuidedHelpNightRest.maySpeak(LocalTime.now(), bedtime, quietActive)) {
                android.util.Log.i(TAG, "herinnering onderdrukt: nachtrust of een lopend stiltevenster")
                return@withTurnLock
            }
            speakOnce(app, app.getString(R.string.guidedhelp_reminder))
        }
    }

    /** Sluit een niet-afgeronde sessie af. */
    suspend fun closeUnfinished(app: Context, state: GuidedHelpState) = close(app, state, null)

    /**
     * Spreekt de teksten één keer uit met een eigen TTS-instantie, die daarna weer wordt
     * vrijgegeven.
     */
    internal suspend fun speakOnce(app: Context, vararg texts: String) {
        val localTts = TextToSpeechManager(
            app, streamUsage = SpeechStreams.usageFor(false),
        )
        val tts = CloudTtsManager(
            app,
            localTts,
        )
        // The TTS instances are released even when speaking fails; speak errors are swallowed, but
        // a failing shutdown still propagates.
        try {
            runCatching { texts.forEach { tts.speak(it) } }
        } finally {
            runCatching { tts.stop() }
            localTts.shutdown()
        }
    }

    /** Voedingsvoorkeuren van de host uit het gecachte profiel. */
    internal suspend fun profileFor(app: Context): Map<String, String> {
        // A database error, a missing nutrition section or missing JSON all give an empty map.
        val fields = runCatching {
            val db = NareaDatabase.get(app)
            db.cachedProfileSectionDao().get("nutrition")?.dataJson
        }.getOrNull() ?: return emptyMap()
        // Only keys whose value reads as a string are included, so the map holds zero, one or two
        // entries.
        return listOf("dislikes", "favorite_foods").mapNotNull { key ->
            readString(fields, key)?.let { key to it }
        }.toMap()
    }

    /**
     * Sluit het gesprek en stuurt de uitkomst naar het gezinsjournaal. Zonder uitkomst wordt
     * vastgelegd dat de hulp is aangeboden maar niet is afgerond.
     */
    internal suspend fun close(app: Context, state: GuidedHelpState, outcome: String?) {
        // The alarm and the stored session are cleared before the network call, so a session ends
        // even without a household or when the journal write fails.
        GuidedHelpReceiver.cancel(app)
        GuidedHelpStore.clear(GuidedHelpStore.of(app))

        val householdId = HouseholdSession.householdId(app) ?: return
        val api = NareaApi().apply { deviceToken = HouseholdSession.deviceToken(app) }
        val entry = outcome ?: "hulp aangeboden voor '${state.goal}', niet afgerond"
        runCatching { api.addJournalEvent(householdId, "guided_help", entry) }
    }

}
