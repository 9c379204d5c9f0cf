/*
 * Turns data-only Firebase Cloud Messaging pushes into Android notifications or local actions,
 * chosen by the kind field. onMessageReceived compares kind with each handled value in turn and
 * returns at the first match. A missing kind, like any unlisted one, falls through to the
 * request/SOS notification at the end, which needs a requestId. Database and network work runs on
 * an IO coroutine scope, so the callback returns at once. The top-level helpers build titles, keys
 * and event times from the push map. openPending builds the tap intent, and PushEvents.emit
 * follows each visible notification so listeners can refresh.
 */
package com.pritevo.app.family.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.family.ui.HostPushIntent
import com.pritevo.app.medication.DoseKey
import com.pritevo.app.medication.MedicationTakenElsewhere
import com.pritevo.app.medication.syncAndScheduleMedications
import com.pritevo.app.memory.CircleToPersonSync
import com.pritevo.app.memory.FamilyMemoryEdits
import com.pritevo.app.memory.MemoryStore
import com.pritevo.app.presence.PresenceTracker
import com.pritevo.app.proactive.FamilyMessageTriggerSource
import com.pritevo.app.proactive.GuidedHelpAwayGate
import com.pritevo.app.proactive.GuidedHelpFreshness
import com.pritevo.app.proactive.GuidedHelpNightRest
import com.pritevo.app.proactive.GuidedHelpSession
import com.pritevo.app.proactive.MorningCheckEscalation
import com.pritevo.app.proactive.ProactiveEngine
import com.pritevo.app.proactive.ProactiveVoiceLadder
import com.pritevo.app.proactive.ReaskOnUnclear
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.hostBedtime
import com.pritevo.app.proactive.quietWindowActiveNow
import com.pritevo.app.push.ParentPushEvents
import com.pritevo.app.push.PushTokens
import com.pritevo.app.role.HostOnly
import com.pritevo.app.shield.BlockedContact
import com.pritevo.app.ui.MainActivity
import com.pritevo.app.voice.ReenrollAdvice
import java.time.LocalTime
import kotlin.text.toLongOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Fallback wanneer een wellness-alert zonder `title`/`body` in de data binnenkomt. */
internal const val WELLNESS_ALERT_FALLBACK_TITLE = "Geen reactie"
internal const val WELLNESS_ALERT_FALLBACK_BODY = "Er is geen reactie van je naaste. Bel of ga even langs."

/**
 * Each field falls back when missing or blank. For example {requestId=r7} gives the fallback title
 * and body with key r7. An empty map gives key wellness_alert, so alerts without an id replace one
 * another.
 */
internal fun wellnessAlertPresentation(data: Map<String, String>): WellnessAlertPresentation {
    return WellnessAlertPresentation(
        title = data["title"].takeUnless { it.isNullOrBlank() } ?: WELLNESS_ALERT_FALLBACK_TITLE,
        body = data["body"].takeUnless { it.isNullOrBlank() } ?: WELLNESS_ALERT_FALLBACK_BODY,
        // Eén melding per aanvraag-id.
        key = data["requestId"].takeUnless { it.isNullOrBlank() } ?: "wellness_alert",
    )
}

/**
 * Tijdstempel van de gebeurtenis (epoch ms) uit het `at`-veld van de push, als dat geldig en groter
 * dan nul is. Anders null, zodat de melding-tijd dan bij het ontvangen blijft.
 */
internal fun eventTimeMillis(data: Map<String, String>): Long? =
    data["at"]?.toLongOrNull()?.takeIf { it > 0 }

/** Zet `setWhen`+`setShowWhen` alleen als er een geldig `at`-veld in de data zit. */
private fun NotificationCompat.Builder.withEventTime(data: Map<String, String>): NotificationCompat.Builder =
    eventTimeMillis(data)?.let { setWhen(it).setShowWhen(true) } ?: this

/**
 * Titel en tekst uit de data, met de fallbacks bij ontbrekende of lege waarden; de sleutel is
 * `kind:scopeId`.
 */
internal fun hostChangePresentation(data: Map<String, String>, fallbackTitle: String, fallbackBody: String): HostChangePresentation {
    // A missing kind becomes host_change and a missing scopeId an empty string. So
    // {kind=host_removed, scopeId=s1} yields key host_removed:s1, and {kind=host_added} yields
    // host_added:.
    val kind = data["kind"] ?: "host_change"
    val scopeId = data["scopeId"].orEmpty()
    return HostChangePresentation(
        title = data["title"].takeUnless { it.isNullOrBlank() } ?: fallbackTitle,
        body = data["body"].takeUnless { it.isNullOrBlank() } ?: fallbackBody,
        key = "$kind:$scopeId",
    )
}

/** Scope-id en host-naam uit de data; ontbrekende of lege waarden worden null. */
internal fun pushHostRef(data: Map<String, String>): PushHostRef = PushHostRef(
    scopeId = data["scopeId"].takeUnless { it.isNullOrBlank() },
    hostName = data["hostName"].takeUnless { it.isNullOrBlank() },
)

/**
 * FCM-berichten voor familiediensten.
 *
 * Alle berichten komen als data-only payload binnen; deze service zet ze per `kind` om naar
 * een zichtbare melding of een lokale actie.
 */
class NareaMessagingService : FirebaseMessagingService() {

    // Coroutines launched here run on the IO dispatcher after onMessageReceived has already
    // returned.
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        // Hands each new registration token to PushTokens; this method makes no network call
        // itself.
        PushTokens.remember(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // No branch below matches scam, so a push without kind reaches the generic request handler
        // at the end.
        val kind = d["kind"] ?: "scam"

        // SOS gezien/gebeld komt als event binnen, niet als melding.
        if (kind == "sos_seen" || kind == "sos_called") {
            // A seen/called event without viewerName is dropped. A blank relationship is passed as
            // null, and called is true only for sos_called.
            val name = d["viewerName"] ?: return
            ParentPushEvents.emitSosSeen(
                name = name,
                relationship = d["viewerRelationship"]?.takeIf { it.isNotBlank() },
                called = kind == "sos_called",
            )
            return
        }

        // Het gezin vraagt een onduidelijk antwoord opnieuw na te vragen.
        if (kind == "recheck_unclear") {
            val triggerId = d["triggerId"] ?: return
            // valueOf throws on an unknown name and runCatching turns that into null, so both
            // triggerId and a valid checkType are required.
            val type = d["checkType"]?.let { runCatching { TriggerSourceType.valueOf(it) }.getOrNull() }
                ?: return
            scope.launch {
                runCatching {
                    val db = NareaDatabase.get(applicationContext)
                    // A trigger that is not stored on this device ends the coroutine without
                    // arming anything.
                    val candidate = db.triggerCandidateDao().get(triggerId) ?: return@runCatching
                    val proposed = System.currentTimeMillis()
                    // When the type escalates silently until its deadline, the voice ladder is
                    // armed without asking ReaskOnUnclear. Otherwise it is armed only if a re-ask
                    // is allowed for the stored scheduledAt, now and the local time.
                    val escalation = MorningCheckEscalation.silentUntilDeadline(type)
                    if (escalation ||
                        ReaskOnUnclear.shouldReask(type, candidate.scheduledAt, proposed, LocalTime.now())) {
                        ProactiveVoiceLadder.arm(applicationContext, triggerId, type, candidate.scheduledAt, proposed)
                    }
                }
            }
            return
        }

        // Het gezin vraagt een begeleide hulpsessie bij de host aan.
        if (kind == "guided_help") {
            // triggerId, checkType and goal are all required; a missing one drops the push.
            val triggerId = d["triggerId"] ?: return
            val type = d["checkType"] ?: return
            val goal = d["goal"] ?: return
            scope.launch {
                runCatching {
                    // The raw checkType string still goes to GuidedHelpSession.begin. An unknown
                    // type only disables the freshness and away checks, which need the enum.
                    val sourceType = runCatching { TriggerSourceType.valueOf(type) }.getOrNull()
                    // Een verouderde trigger start geen sessie meer.
                    val retained = if (sourceType != null) {
                        NareaDatabase.get(applicationContext)
                            .triggerCandidateDao().get(triggerId)?.scheduledAt
                    } else {
                        null
                    }
                    // Freshness is checked only when the type parses and the trigger row exists
                    // with a scheduledAt; otherwise the session may still begin.
                    if (sourceType != null && retained != null &&
                        !GuidedHelpFreshness.shouldBegin(
                            sourceType, retained, System.currentTimeMillis(), LocalTime.now())) {
                        return@runCatching
                    }
                    val now = System.currentTimeMillis()
                    // Night rest is checked for every type, even an unparsed one (sourceType
                    // null). Without a stored host bedtime, GuidedHelpNightRest.DEFAULT_BEDTIME is
                    // used.
                    val bedtime = hostBedtime(applicationContext) ?: GuidedHelpNightRest.DEFAULT_BEDTIME
                    val consented = quietWindowActiveNow(applicationContext, now, sourceType)
                    if (!GuidedHelpNightRest.maySpeak(LocalTime.now(), bedtime, consented)) return@runCatching
                    // Overslaan als de host niet thuis lijkt te zijn.
                    val away = runCatching { PresenceTracker.isAway(applicationContext) }
                        .getOrDefault(false)
                    // A presence lookup that throws counts as false, so a failing tracker does not
                    // cause a skip.
                    val offUnknown = runCatching { PresenceTracker.offHomeNetworkNow(applicationContext) }
                        .getOrDefault(false)
                    if (sourceType != null &&
                        GuidedHelpAwayGate.shouldSkip(sourceType, away, offUnknown)) {
                        Log.i("GuidedHelp", "overdracht overgeslagen: host is niet thuis")
                        return@runCatching
                    }
                    // Reached only after the freshness, night-rest and presence checks have all
                    // let it through.
                    GuidedHelpSession.begin(applicationContext, triggerId, type, goal)
                }
            }
            return
        }

        // Het gezin vraagt de host de stem opnieuw in te spreken. Alleen lokaal onthouden,
        // geen melding.
        if (kind == "voice_reenroll") {
            // Only records the request; this kind shows nothing.
            ReenrollAdvice.markFamilyRequest(applicationContext)
            return
        }

        // Een familielid markeerde een dosis elders als genomen; zet die ook bij de host op genomen.
        if (kind == "medication_taken_elsewhere") {
            // Alleen een host past dit toe.
            if (!HostOnly.allows(applicationContext)) return
            // After the host-role check, the push also needs the stored-slot flag, a numeric
            // medicationId and a parseable day/time dose key; any failure drops it.
            val storedSlot = MedicationTakenElsewhere.isStoredSlot(d["slotStored"])
            if (!storedSlot) return
            val medId = d["medicationId"] ?: return
            val medicationId = medId.toIntOrNull() ?: return
            val dose = DoseKey.parse(medicationId, d["slotDay"], d["slotTime"]) ?: return
            // A missing or non-numeric takenAt counts as now.
            val takenAt = d["takenAt"]?.toLongOrNull() ?: System.currentTimeMillis()
            scope.launch {
                runCatching { MedicationTakenElsewhere.apply(applicationContext, dose, takenAt) }
            }
            return
        }

        // Het gezin heeft een medicatie toegevoegd: lijst vernieuwen en herinneringen inplannen.
        if (kind == "medication_added") {
            // No field of the push is read; the whole medication list is synced and rescheduled.
            scope.launch { syncAndScheduleMedications(applicationContext) }
            return
        }

        // De kring van dit huishouden is veranderd: haal hem vers op en schrijf hem bij de host in.
        if (kind == "circle_updated") {
            // Without a stored household id there is nothing to fetch, so the push is ignored.
            val houseId = HouseholdSession.householdId(applicationContext) ?: return
            scope.launch {
                // A new client with this device's token. A failed circle fetch ends the coroutine
                // without any notice.
                val client = FamilyApi().apply { deviceToken = HouseholdSession.deviceToken(applicationContext) }
                val snapshot = runCatching { client.circle(houseId) }.getOrNull() ?: return@launch
                runCatching {
                    // The store gets hostName as a lambda, so the profile name is read when the
                    // store asks for it, not now.
                    val db = NareaDatabase.get(applicationContext)
                    // De eigen naam van de host wordt meegegeven aan de geheugenopslag.
                    val store = MemoryStore(
                        db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
                        db.memoryAuditDao(), hostName = { Profile.name(applicationContext) },
                        syncStateDao = db.onlineSyncStateDao(),
                    )
                    // Writes the fetched members through the store and passes this session's
                    // member id as selfMemberId.
                    CircleToPersonSync.sync(
                        personDao = db.personDao(),
                        members = snapshot.members,
                        store = store,
                        selfMemberId = HouseholdSession.memberId(applicationContext),
                    )
                }
            }
            return
        }

        // Het gezin heeft herinneringen bewerkt: haal de wijzigingen op en schrijf ze bij de host in.
        if (kind == "memory_edits") {
            // All fetching and writing happens inside FamilyMemoryEdits.sync; no push field is
            // read here.
            scope.launch { FamilyMemoryEdits.sync(applicationContext) }
            return
        }

        // Bescherming aan, herinnering of uit: een rustige statusmelding. Bij "aan" worden
        // eerdere "uit"-meldingen voor dezelfde host weggehaald.
        if (kind == "shield_protection_on" || kind == "shield_protection_reminder" ||
            kind == "shield_protection_off") {
            // Title and body must both be non-blank. Unlike other kinds, there is no fallback
            // text, so the push is dropped.
            val title = d["title"]?.takeIf { it.isNotBlank() } ?: return
            val body = d["body"]?.takeIf { it.isNotBlank() } ?: return
            // Only reminder and off taps carry the host name and protection keys as extras, plus
            // the new-task/clear-top flags. An on tap just opens the main activity.
            val tapIntent = Intent(this, MainActivity::class.java).apply {
                if (kind != "shield_protection_on") {
                    putExtra("protection_host", d["hostName"] ?: "")
                    putExtra("protection_keys", d["protections"] ?: "")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            // The hash of requestId, or of the body when requestId is absent, is both the
            // notification id and the PendingIntent request code. Repeats for one request
            // therefore replace each other.
            val notifId = (d["requestId"] ?: body).hashCode()
            val tapPi = PendingIntent.getActivity(
                this, notifId, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val builder = NotificationCompat.Builder(this, INFO_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
            val shown = builder.withEventTime(d).build()
            // The posted notification is identified by this tag together with notifId; the cancel
            // step below matches active notifications by the same tag and id pair.
            val tag = shieldOffNotificationTag(
                kind,
                hostMemberId = d["hostMemberId"],
                hostName = d["hostName"],
                protections = d["protections"],
            )
            runCatching { NotificationManagerCompat.from(this).notify(tag, notifId, shown) }
            // Only an on push removes earlier notifications. Every active notification's tag and
            // id go to shieldOffNotificationsToCancel with this host's member id, name and
            // protections, and each returned pair is cancelled. Any failure, including a missing
            // NotificationManager, is swallowed.
            if (kind == "shield_protection_on") {
                runCatching {
                    val nm = getSystemService(NotificationManager::class.java) ?: return@runCatching
                    val activeNotifications = nm.activeNotifications.map { active ->
                        active.tag to active.id
                    }
                    shieldOffNotificationsToCancel(
                        activeNotifications,
                        hostMemberId = d["hostMemberId"],
                        hostName = d["hostName"],
                        onProtections = d["protections"],
                    ).forEach { (activeTag, activeId) ->
                        nm.cancel(activeTag, activeId)
                    }
                }
            }
            // tryEmit never suspends; with no collector, the event is simply dropped.
            PushEvents.emit()
            return
        }

        // Een familielid meldde dat een medicijn is genomen: een stille melding.
        if (kind == "medication_taken") {
            // The title falls back to a string resource, but a missing body drops the push. The
            // body hash is the notification id, so an identical body replaces the earlier
            // notification.
            val title = d["title"] ?: getString(R.string.notif_push_medication_taken_default_title)
            val body = d["body"] ?: return
            val tapPi = openPending(d)
            val notification = NotificationCompat.Builder(this, INFO_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .withEventTime(d)
                .build()
            runCatching { NotificationManagerCompat.from(this).notify(body.hashCode(), notification) }
            PushEvents.emit()
            return
        }

        // Een boodschappenlijst is gedeeld; één melding per lijst.
        if (kind == "grocery_list_shared") {
            // Blank title or body count as missing here, unlike in the medication_taken branch.
            val title = d["title"]?.takeIf { it.isNotBlank() }
                ?: getString(R.string.notif_push_request_default_title)
            val body = d["body"]?.takeIf { it.isNotBlank() } ?: return
            val tapPi = openPending(d)
            val notification = NotificationCompat.Builder(this, INFO_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .withEventTime(d)
                .build()
            runCatching {
                // The id is the hash of grocery: plus listId, or plus the body when listId is
                // absent. Each list therefore keeps one notification that later shares replace.
                NotificationManagerCompat.from(this)
                    .notify(("grocery:" + (d["listId"] ?: body)).hashCode(), notification)
            }
            PushEvents.emit()
            return
        }

        // Paniekknop: kanaal en prioriteit volgen het meegestuurde prioriteitsveld.
        if (kind == "panic_signal") {
            val body = d["body"]?.takeIf { it.isNotBlank() } ?: return
            val title = d["title"]?.takeIf { it.isNotBlank() }
                ?: getString(R.string.notif_push_panic_default_title)
            // A priority of high in any letter case, such as High, selects the signal channel and
            // PRIORITY_HIGH. Anything else, including null, uses the info channel at default
            // priority.
            val high = PanicSignalPush.isHigh(d["priority"])
            val tapPi = openPending(d)
            val notification = NotificationCompat.Builder(this, PanicSignalPush.channelId(d["priority"]))
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(if (high) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .withEventTime(d)
                .build()
            // The id is the hash of title plus body, so an identical repeat replaces the earlier
            // notification.
            runCatching { NotificationManagerCompat.from(this).notify((title + body).hashCode(), notification) }
            PushEvents.emit()
            return
        }

        // Een familielid bevestigde dat de host thuis is. Geen melding voor de host.
        if (kind == "confirm_home") {
            // The result of confirmHomeNow is only logged; a throw counts as not adopted.
            val adopted = runCatching { PresenceTracker.confirmHomeNow(this) }.getOrDefault(false)
            Log.i("Presence", "family confirmed home: adopted=$adopted")
            return
        }

        // Het gezin blokkeerde een contact voor de host; lokaal onthouden, geen melding.
        if (kind == "block_contact") {
            // A missing or blank senderName drops the push; missing phone and channel are stored
            // as empty strings.
            val name = d["senderName"] ?: return
            val phone = d["senderPhone"] ?: ""
            val channel = d["channel"] ?: ""
            if (name.isBlank()) return
            scope.launch {
                val dao = NareaDatabase.get(this@NareaMessagingService).blockedContactDao()
                dao.insert(BlockedContact(
                    senderName = name, senderPhone = phone, channel = channel,
                ))
            }
            return
        }

        // Testbericht vanuit de familie-app.
        if (kind == "test_message") {
            // Every field has a default, so a bare test_message still shows. Its notification id
            // is the title hash.
            val title = d["title"] ?: getString(R.string.notif_push_test_default_title)
            val body = d["body"] ?: getString(R.string.notif_push_test_default_body)
            val tapPi = openPending(d)
            val notification = NotificationCompat.Builder(this, INFO_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .withEventTime(d)
                .build()
            runCatching { NotificationManagerCompat.from(this).notify(title.hashCode(), notification) }
            PushEvents.emit()
            return
        }

        // Een host is toegevoegd of verwijderd.
        if (kind == "host_added" || kind == "host_removed") {
            // host_added and host_removed share this path. The notification id is the hash of the
            // kind:scopeId key.
            val shown = hostChangePresentation(
                d,
                getString(R.string.notif_push_host_change_default_title),
                getString(R.string.notif_push_host_change_default_body),
            )
            val tapPi = openPending(d)
            val notification = NotificationCompat.Builder(this, INFO_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(shown.title)
                .setContentText(shown.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(shown.body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
                .withEventTime(d)
                .build()
            runCatching { NotificationManagerCompat.from(this).notify(shown.key.hashCode(), notification) }
            PushEvents.emit()
            return
        }

        // Een bericht van een familielid wordt geen systeemmelding maar een trigger-kandidaat
        // voor de proactieve engine.
        if (kind == "family_message") {
            // A missing sender name becomes Familie, and missing text drops the push. receivedAt
            // is the arrival time on this device.
            val senderName = d["senderName"] ?: "Familie"
            val text = d["messageText"] ?: return
            val candidate = FamilyMessageTriggerSource.candidateFor(
                senderName = senderName,
                messageText = text,
                receivedAt = System.currentTimeMillis(),
            )
            scope.launch {
                // The candidate is written before evaluate runs, because evaluate receives only
                // its id.
                val db = NareaDatabase.get(this@NareaMessagingService)
                db.triggerCandidateDao().upsert(candidate)
                ProactiveEngine.evaluate(this@NareaMessagingService, candidate.id)
            }
            return
        }

        // Een wellness-alert op het alarmkanaal.
        if (kind == "wellness_alert") {
            // Posted on the alert channel at maximum priority in the alarm category; the key
            // hashes to the notification id.
            val shown = wellnessAlertPresentation(d)
            val tapPi = openPending(d)
            val builder = NotificationCompat.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_narea)
                .setColor(BrandColor)
                .setContentTitle(shown.title)
                .setContentText(shown.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(shown.body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(tapPi)
            val notification = builder.withEventTime(d).build()
            runCatching { NotificationManagerCompat.from(this).notify(shown.key.hashCode(), notification) }
            PushEvents.emit()
            return
        }

        // Every remaining kind, including sos and a missing kind, needs a requestId; without one
        // the push is dropped.
        val requestId = d["requestId"] ?: return
        // Only the exact kind sos takes the high path: alert channel, maximum priority, call
        // category, the SOS default title and a tap that opens the family SOS list. Other kinds
        // use the info channel and the request defaults.
        val isHigh = kind == "sos"
        val title = d["title"]
            ?: getString(
                if (isHigh) R.string.notif_push_sos_default_title
                else R.string.notif_push_request_default_title,
            )
        val body = d["body"] ?: getString(R.string.notif_push_request_default_body)

        // Tap: open de app; bij SOS de familie-SOS-lijst.
        val tapPi = openPending(d, isHigh)

        val channel = if (isHigh) ALERT_CHANNEL else INFO_CHANNEL
        val builder = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_narea)
            .setColor(BrandColor)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(
                if (isHigh) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT,
            )
            .setCategory(
                if (isHigh) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE,
            )
            .setAutoCancel(true)
            .setContentIntent(tapPi)
        val notification = builder.withEventTime(d).build()

        // Eén melding per requestId, zodat een tweede SOS een eigen melding krijgt.
        runCatching {
            // requestId.hashCode() is the same id that AlarmPlayer.silenceSos cancels for that
            // request.
            NotificationManagerCompat.from(this).notify(requestId.hashCode(), notification)
        }
        PushEvents.emit()
    }

    // Builds the tap intent to MainActivity. A scope from HostPushIntent.scopeFrom, fed by the
    // push's non-blank scopeId, is added as an extra. The new-task and clear-top flags are set
    // only when sos is true or a scope exists.
    private fun openPending(data: Map<String, String>, sos: Boolean = false): PendingIntent {
        val kind = data["kind"]
        val scopeId = HostPushIntent.scopeFrom(pushHostRef(data).scopeId)
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            if (sos) putExtra("open_family_sos", true)
            if (scopeId != null) {
                putExtra("com.pritevo.app.EXTRA_HOST_SCOPE_ID", scopeId)
            }
            if (sos || scopeId != null) {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }
        // The request code from HostPushIntent.requestCode keeps PendingIntents apart. Pushes with
        // the same code share one PendingIntent, whose extras FLAG_UPDATE_CURRENT overwrites with
        // the latest.
        return PendingIntent.getActivity(
            this,
            HostPushIntent.requestCode(kind, data["requestId"], scopeId),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // The channel ids hold the same strings as NotificationChannels.CH_INFO and CH_ALERT. On
    // Android O and later, a notification on a channel that was never created is not shown.
    private companion object {
        private const val INFO_CHANNEL = "narea_family_info"
        private const val ALERT_CHANNEL = "narea_family_alert"

        /** Accentkleur van alle meldingen. */
        private const val BrandColor = 0xFF1565C0.toInt()
    }
}
