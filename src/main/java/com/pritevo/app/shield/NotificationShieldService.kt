package com.pritevo.app.shield

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.ShadowReportBody
import com.pritevo.app.shield.pack.ShieldPackRuntime
import com.pritevo.app.shield.pack.ShieldPackSync
import com.pritevo.app.shield.rules.ShieldRulesStore
import com.pritevo.app.shield.trustedcontact.TrustedContactDecision
import com.pritevo.app.shield.trustedcontact.TrustedContactMatcher
import com.pritevo.app.shield.trustedcontact.TrustedContactRegistry
import com.pritevo.app.shield.watch.ProtectionWatch
import com.pritevo.app.voice.SingleOwnerArbiter
import com.pritevo.app.voice.TtsArbiter
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * On-device notification interceptor (the shield service).
 *
 * 1. Listen to notifications via NotificationListenerService
 * 2. Extract text + sender from monitored apps
 * 3. Score for scam risk (MiniLM hybrid scorer, heuristic fallback)
 * 4. On MEDIUM/HIGH risk: relay the request to the family hub, warn the user
 *    when no family is linked, and report a signal vector to the fleet
 *
 * Setup (user must grant):
 *   Settings → Notifications → Notification Access → NAREA Shield → ON
 */
class NotificationShieldService : NotificationListenerService() {

    companion object {
        private const val TAG = "NareaShield"
        // 6h.
        private const val IMMUNITY_POLL_INTERVAL_MS = 6 * 60 * 60 * 1000L
        /**
         * A fixed ID, so a new warning replaces the one still showing instead of stacking.
         */
        private const val SHIELD_NOTIFICATION_ID = 9999
        private const val MAX_REBIND_ATTEMPTS = 3
        private const val DIALER_GONE_DEBOUNCE_MS = 1500L

        /**
         * The messaging channels the shield scans. Reported to the family hub
         * as the shield's coverage ([reportHealth]).
         */
        val MONITORED_CHANNELS: List<Channel> = listOf(
            Channel.WHATSAPP,
            Channel.SMS,
            Channel.EMAIL,
            Channel.TELEGRAM,
            Channel.SNAPCHAT,
            Channel.FACEBOOK,
            Channel.INSTAGRAM,
            Channel.TIKTOK,
            Channel.X,
        )

        /** True iff this app is actually an enabled Notification Listener. */
        fun isEnabled(context: android.content.Context): Boolean =
            androidx.core.app.NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.packageName)
    }

    /**
     * Throwable is caught so an Error while loading the model also falls back. Built on first use,
     * inside a scoring coroutine.
     */
    private val scorer: ScamScorer by lazy {
        try {
            HybridScamScorer(MiniLmScamScorer(applicationContext))
        } catch (e: Throwable) {
            Log.e(TAG, "model unavailable — falling back to heuristic-only shield", e)
            // Wrap the heuristic in PackLiveScorer so a model outage drops only the
            // learned text model — packs + heuristics keep scoring.
            PackLiveScorer(HeuristicScamScorer())
        }
    }

    /**
     * The device token is read once, when api is first used.
     */
    private val api: NareaApi by lazy {
        NareaApi().also { api ->
            HouseholdSession.deviceToken(this)?.let { api.deviceToken = it }
        }
    }

    /**
     * Failure policy for the shield scoring coroutines: catch and log, so a single
     * scoring exception costs only the notification it was scoring.
     */
    private val scoringErrorHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e(
            TAG,
            "shield scoring coroutine failed, notification dropped: ${throwable.message}",
            throwable,
        )
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Loaded before polling starts, since refreshImmunizations merges into
        // ImmunityState.current().
        ImmunityState.load(this)
        // Load the last stored rules bundle.
        ShieldRulesStore.load(this)
        // Warm up the shield pack runtime. Never breaks the listener.
        try { ShieldPackRuntime.warmUp(this) } catch (_: Throwable) {}
        // The listener bound — stamp liveness and arm the 6h poll.
        ShieldHealth.recordConnected(this)
        startImmunityPolling()
    }

    /**
     * Self-heal a silent blindness (the listener is "enabled" but no notifications
     * arrive) by disabling + re-enabling the component. Runs only from the poller.
     * The number of toggles is capped by [MAX_REBIND_ATTEMPTS].
     */
    private fun healIfBlind() {
        if (!ShieldHealth.isLikelyBlind(this)) return
        val attempts = ShieldHealth.rebindAttempts(this)
        // Past the cap the poller only logs; no further toggles are made.
        if (attempts >= MAX_REBIND_ATTEMPTS) {
            Log.w(TAG, "shield still blind after $attempts heal attempts — reporting unhealthy")
            return
        }
        Log.w(TAG, "no notifications in >${"%.2f".format(24.0)}h while " +
            "enabled — forcing rebind (attempt ${attempts + 1})")
        // Counted before toggling, so a toggle that throws still uses up one of the
        // MAX_REBIND_ATTEMPTS.
        ShieldHealth.recordRebindAttempt(this)
        try {
            val cn = ComponentName(this, NotificationShieldService::class.java)
            // Disabling then re-enabling the component makes the system unbind and rebind the
            // listener; DONT_KILL_APP keeps the app process running through both changes.
            packageManager.setComponentEnabledSetting(
                cn,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                android.content.pm.PackageManager.DONT_KILL_APP,
            )
            packageManager.setComponentEnabledSetting(
                cn,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                android.content.pm.PackageManager.DONT_KILL_APP,
            )
            Log.i(TAG, "component toggled — awaiting rebind")
        } catch (t: Throwable) {
            Log.e(TAG, "component toggle failed", t)
        }
    }

    override fun onListenerDisconnected() {
        // Cancelled before super so the 6 h loop stops while the listener is disconnected.
        immunityPollJob?.cancel()
        immunityPollJob = null
        // Listener access revoked/system-killed → the shield is dark on every channel.
        ProtectionWatch.checkAsync(this, "listener_lost")
        super.onListenerDisconnected()
    }

    private var immunityPollJob: Job? = null

    /**
     * Periodic poll while the listener is connected: immunizations, rules, shield
     * pack, self-heal and health report, every 6h.
     */
    private fun startImmunityPolling() {
        immunityPollJob?.cancel()
        // The first pass runs at once, not after 6 h. Each refresh launches its own coroutine, so
        // the delay starts without waiting for them. Cancelling the previous job first keeps a
        // reconnect from running two loops.
        immunityPollJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                refreshImmunizations()
                refreshRules()
                refreshShieldPack()
                healIfBlind()
                reportHealth()
                delay(IMMUNITY_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Send the shield's health to the hub. Skipped when no household is known yet
     * (next poll retries).
     */
    private fun reportHealth() {
        val householdId = HouseholdSession.householdId(this) ?: return
        val health = ShieldHealth.snapshot(this)
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // Reported healthy only when enabled and not likely blind; a lastNotificationAt of
                // 0 is sent as null.
                api.reportShieldStatus(
                    householdId,
                    health.enabled && !health.likelyBlind,
                    // The disclosed coverage is MONITORED_CHANNELS.
                    MONITORED_CHANNELS.map { it.name },
                    health.lastNotificationAt.takeIf { it > 0 },
                )
            }.onFailure { Log.w(TAG, "health report failed", it) }
        }
        // The pack sync + deferred-shadow flush are launched by refreshShieldPack()
        // in the parent loop — not here.
    }

    private fun refreshImmunizations() {
        CoroutineScope(Dispatchers.IO).launch {
            // The immunity state is never touched on failure, so a transient outage
            // can't erase earned protection.
            runCatching {
                val since = ImmunityState.lastCheck(this@NotificationShieldService)
                val response = api.getImmunizations(since)

                val activeCategories = response.immunizations
                    .mapNotNull { immunization ->
                        try {
                            // Backend category names are upper-cased to match the ScamCategory
                            // constant names.
                            ScamCategory.valueOf(immunization.category.uppercase())
                        } catch (_: Throwable) {
                            null // unknown category from backend — skip silently
                        }
                    }
                    .toSet()

                // Fetched categories are added to the current set; nothing is removed here.
                ImmunityState.apply(
                    this@NotificationShieldService,
                    ImmunityState.current() + activeCategories,
                    System.currentTimeMillis(),
                )
            }
        }
    }

    /**
     * Fetch the published "active" and "shadow" rules bundles and hand them to
     * [ShieldRulesStore]. A 404 means no bundle is published for that stage.
     */
    private fun refreshRules() {
        CoroutineScope(Dispatchers.IO).launch {
            for (stage in listOf("active", "shadow")) {
                runCatching {
                    val response = api.getShieldRules(stage)
                    val result = ShieldRulesStore.applyFetched(
                        this@NotificationShieldService,
                        stage,
                        response.rulesJson,
                        response.signature,
                    )
                    Log.i(TAG, "rules $stage v${response.version}: $result")
                }.onFailure { e ->
                    if (e.message?.contains("-> 404") == true) {
                        Log.d(TAG, "rules $stage: no bundle published")
                    } else {
                        Log.w(TAG, "rules $stage fetch failed: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Fetch the published shield pack from the hub, then flush the deferred shadow
     * reports. Same cadence as [refreshImmunizations].
     */
    private fun refreshShieldPack() {
        CoroutineScope(Dispatchers.IO + scoringErrorHandler).launch {
            // Runs before the flush in the same coroutine; if refresh throws, the flush is skipped
            // for this cycle and the handler logs the error.
            ShieldPackSync.refresh(this@NotificationShieldService, api)
            ShieldPackSync.flushShadow(this@NotificationShieldService, api)
        }
    }

    /**
     * Show a shield warning notification to the user:
     *   - HIGH  → high-risk title/body
     *   - other → medium-risk title/body
     */
    private fun showWarningNotification(band: ScamBand, channel: Channel) {
        val (title, body) = when (band) {
            ScamBand.HIGH -> Pair(
                getString(R.string.notif_shield_high_title),
                getString(R.string.notif_shield_high_body),
            )
            else -> Pair(
                getString(R.string.notif_shield_medium_title),
                getString(R.string.notif_shield_medium_body),
            )
        }

        // The channel must exist before posting; on Android 8 and later a notification for a
        // missing channel is not shown.
        com.pritevo.app.shield.ShieldNotificationChannel.ensure(this)

        val notification = android.app.Notification.Builder(this, "narea_shield")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_notification_clear_all)
            .setAutoCancel(true)
            .setCategory(android.app.Notification.CATEGORY_ALARM)
            .setPriority(android.app.Notification.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(this)
            .notify(SHIELD_NOTIFICATION_ID, notification)
    }

    // ═══════════════════════════════════════════════
    //  Recently-seen notification tracker
    //  Keyed on hashCode(sender + "\u0000" + text) with 5-min TTL
    // ═══════════════════════════════════════════════

    /**
     * Deduplication map keyed on the hash code of (sender + "\u0000" + text).
     * Entries evict after 5 minutes so repeated identical messages are only
     * suppressed within a short window.
     */
    private object RecentNotifications {
        private const val DEDUP_WINDOW_MS = 5 * 60_000L // 5 minutes
        private val seenAt = HashMap<Int, Long>()

        /**
         * Returns true if this (sender, text) pair was seen within the last
         * [DEDUP_WINDOW_MS] milliseconds. Otherwise marks the pair as seen.
         */
        fun markAndCheckDuplicate(sender: String, text: String): Boolean {
            val now = System.currentTimeMillis()
            // Purge stale entries before lookup
            seenAt.entries.removeAll { now - it.value > DEDUP_WINDOW_MS }
            // The NUL separator keeps ("ab", "c") and ("a", "bc") apart. A repeat does not refresh
            // the stored time, so the window runs from the first sighting.
            val key = "$sender\u0000$text".hashCode()
            if (seenAt.containsKey(key)) return true
            seenAt[key] = now
            return false
        }
    }

    // ═══════════════════════════════════════════════
    //  Incoming Message Handler
    // ═══════════════════════════════════════════════

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        Log.i(TAG, "Notification posted from: ${sbn.packageName}")

        // Any poster is proof of liveness — recorded before the package filter on purpose.
        ShieldHealth.recordNotificationSeen(this)

        // An ongoing dialer notification is fed to the suspect-call tracker. Checked
        // before the chat-channel filter because dialers aren't chat apps.
        if (sbn.packageName in SuspectCall.DIALER_PACKAGES) {
            onDialerNotification(sbn)
            return
        }

        // Non-monitored packages still count for liveness above, but not for recordScan.
        val channel = channelFor(sbn.packageName) ?: run {
            Log.i(TAG, "Skipping non-monitored channel: ${sbn.packageName}")
            return
        }
        Log.i(TAG, "Monitored channel detected: $channel")
        // The shield saw a monitored app — it is protecting.
        ShieldHealth.recordScan(this)

        val extras = sbn.notification.extras
        // Missing text or title becomes "", so an untitled notification is deduplicated and scored
        // with an empty sender.
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""

        Log.i(TAG, "Message from '$sender' (${text.length} chars)")

        // Skip empty or system notifications
        if (text.isBlank()) {
            Log.i(TAG, "Empty text, skipping")
            return
        }

        // Check if broadcast channel (Telegram)
        val isBroadcast = if (channel == Channel.TELEGRAM) {
            val isGroup = extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)
            val hasConversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) != null
            // Debug: log the Telegram extras keys.
            Log.i(TAG, "telegram extras: group=$isGroup conversationTitle=${if (hasConversationTitle) "present" else "absent"} keys=${extras.keySet().sorted()}")
            TelegramBroadcast.isBroadcast(isGroup, hasConversationTitle)
        } else {
            false
        }

        // Deduplicate: skip if we've seen this (sender, text) pair in the last 5 minutes
        if (RecentNotifications.markAndCheckDuplicate(sender, text)) {
            Log.i(TAG, "Duplicate of a recently-seen notification, skipping")
            return
        }

        // Trusted sender fast-path — skip scoring entirely for known-safe senders
        if (TrustedSenderAllowlist.isTrusted(sender)) {
            Log.i(TAG, "Sender '$sender' is on trusted allowlist — skipping scam scoring entirely")
            return
        }

        // Always score in the background — blocked senders are discarded silently,
        // NOT shown a warning notification.
        CoroutineScope(Dispatchers.IO + scoringErrorHandler).launch {
            // The blocked check reads the database, so it runs inside the IO coroutine, after
            // dedup and the allowlist.
            val blockedDao = NareaDatabase
                .get(this@NotificationShieldService)
                .blockedContactDao()
            val blocked = blockedDao.getAll()
            if (BlockedContacts
                    .isBlocked(blocked, sender)
            ) {
                Log.i(TAG, "Sender '$sender' is blocked — discarding silently")
                return@launch
            }

            // Address-book match: a contact the user saved marks the sender as known.
            val resolvedNames = NotificationSenderNames.parse(sender)
            // Known when any parsed name matches a saved contact.
            val fromContact = resolvedNames.any { ContactsLookup.hasContactNamed(this@NotificationShieldService, it) }
            if (fromContact) {
                Log.i(TAG, "Sender '$sender' matches a contact in the address book")
            } else {
                // One line so "contact lookup not granted/working" can be told apart
                // from "sender genuinely has no contact".
                Log.w(TAG, "Sender '$sender' NOT matched as a known contact " +
                    "(READ_CONTACTS granted=${ContactsLookup.isGranted(this@NotificationShieldService)}, " +
                    "parsed names=$resolvedNames)")
            }

            // Build IncomingMessage and score
            val message = IncomingMessage(
                channel,
                sender,
                text,
                fromContact,
                isBroadcast,
                sbn.packageName,
            )

            // ── Sender history escalation ──
            val history = SenderHistory.recallHistory(sender, channel, context = this@NotificationShieldService)

            val currentAssessment = scorer.assess(message)
            Log.i(TAG, "Assessment: score=${"%.2f".format(currentAssessment.score)} band=${currentAssessment.band} category=${currentAssessment.category} signals=${currentAssessment.signals} form=${currentAssessment.attackForm}")

            // Feed the shadow pipeline with the same text. Observation only: the
            // shield never reacts to it.
            try {
                ShieldPackRuntime.observe(
                    this@NotificationShieldService,
                    text,
                    sbn.packageName,
                    message.channel.name.lowercase(),
                    // The active band: ownBand when present, otherwise the band.
                    (currentAssessment.ownBand ?: currentAssessment.band).name,
                )
            } catch (_: Throwable) {
                // Shadow observation is audit-only — never let it touch the shield's path.
            }

            // ── Shadow truth-report ──
            // Report-only: when the shadow rules bundle would have produced a different
            // band, report the disagreement to the hub. Failures are swallowed so the
            // shield is never affected.
            ShieldRulesStore.shadow()?.let { shadow ->
                val shadowAssessment = HeuristicScamScorer(shadow).assess(message)
                // Compared against the scorer's band, before history or URL escalation; a failed
                // report is dropped by runCatching.
                if (shadowAssessment.band != currentAssessment.band) {
                    Log.i(TAG, "shadow disagreement: active=${currentAssessment.band} shadow=${shadowAssessment.band} v${shadow.version}")
                    runCatching {
                        api.reportShadow(
                            ShadowReportBody(
                                shadow.version,
                                currentAssessment.band.name,
                                shadowAssessment.band.name,
                                message.channel.name.lowercase(),
                            )
                        )
                    }
                }
            }

            // Escalate LOW to HIGH only when the sender's recent history backs it with
            // evidence (see SenderHistory).
            val heuristicForHistory = HeuristicScamScorer(ShieldRulesStore.current())
            // Uses the active rules, not the shadow bundle.
            val currentIsStrongSignal = heuristicForHistory.isStrongHistoryEvidence(text, currentAssessment.signals)
            val currentIsMoneyAskSignal = heuristicForHistory.isExplicitMoneyAsk(text)
            // Recorded only after recallHistory above, so history holds earlier messages alone;
            // recording first would count the current signals twice, in accumulated and in the
            // escalation check.
            SenderHistory.record(sender, channel, currentAssessment.signals, currentIsStrongSignal, currentIsMoneyAskSignal, context = this@NotificationShieldService)
            val accumulated = history.signals + currentAssessment.signals
            // Only a LOW band can be raised by history; MEDIUM keeps its band. The escalated
            // result gets a fixed 0.80 score and the merged signals of history and current
            // message.
            val finalAssessment = if (currentAssessment.band == ScamBand.LOW &&
                SenderHistory.escalatesWithEvidence(
                    history,
                    currentAssessment.signals,
                    currentIsStrongSignal,
                    message.fromKnownContact,
                    currentIsMoneyAskSignal,
                )
            ) {
                // History-based escalation: pattern is HIGH risk
                Log.i(TAG, "sender history escalation: ${accumulated.size} signals over the last 24h")
                // The category must be backed by the text in hand; otherwise none is named.
                val category = categoryBackedByText(
                    categoryForKnownContact(
                        if (accumulated.contains(ScamSignal.UNVERIFIED_IDENTITY) && accumulated.contains(ScamSignal.FINANCIAL_REDIRECTION)) ScamCategory.GRANDPARENT_EMERGENCY else null,
                        message.fromKnownContact
                    ),
                    accumulated,
                    history.hasMoneyAsk || currentIsMoneyAskSignal
                )
                ScamAssessment(
                    0.80f,
                    ScamBand.HIGH,
                    category,
                    accumulated,
                    "sender_history"
                )
            } else {
                currentAssessment
            }

            // URL reputation: extract URLs, check against fleet blocklist
            val urlEscalated = escalateForUrlReputation(finalAssessment, text, currentAssessment.attackForm != null)

            when (urlEscalated.band) {
                ScamBand.HIGH, ScamBand.MEDIUM -> onThreat(message, urlEscalated)
                ScamBand.LOW -> Log.i(TAG, "LOW risk, discarded")
            }
        }
    }

    /**
     * Extract URLs from message text, compute hash prefixes, and check
     * against the fleet's shared blocklist. If matched → force HIGH severity.
     * Skipped for assessments that are already HIGH, and for LOW ones with no
     * signals and no attack-form match.
     */
    private suspend fun escalateForUrlReputation(
        assessment: ScamAssessment,
        text: String,
        attackFormMatched: Boolean,
    ): ScamAssessment {
        if (assessment.band == ScamBand.HIGH) return assessment

        // A LOW assessment only reaches the url-check when it has signals or an
        // attack form matched; ordinary chat that merely contains a link is not sent.
        if (assessment.band == ScamBand.LOW && assessment.signals.isEmpty() && !attackFormMatched) return assessment

        val hosts = UrlAnalysis.extractHosts(text)
        if (hosts.isEmpty()) return assessment

        // Compute prefixes, limit to 20. Only the prefixes are sent; a hit is
        // confirmed locally against the full hash.
        val prefixes = UrlAnalysis.hashPrefixes(hosts).take(20)
        // Any network or parse failure becomes an empty match list, leaving the assessment
        // unchanged.
        val matches = runCatching { api.checkUrlPrefixes(prefixes) }
            .getOrNull()?.matches ?: emptyList()
        Log.i(TAG, "url-check: ${hosts.size} hosts, ${matches.size} matches")

        // A hit needs the host's full hash in the returned list; a prefix overlap alone never
        // escalates. The result scores 0.95 and adds UNVERIFIED_IDENTITY to the signals.
        return if (hosts.any { UrlAnalysis.fullHash(it) in matches }) {
            // URL matches fleet blocklist — force HIGH regardless of the assessment
            ScamAssessment(
                0.95f,
                ScamBand.HIGH,
                assessment.category,
                assessment.signals + ScamSignal.UNVERIFIED_IDENTITY,
                "url_reputation",
            )
        } else assessment
    }

    private fun enrichSenderWithTrustedContact(
        message: IncomingMessage,
        senderPhone: String?,
        assessment: ScamAssessment,
    ): String {
        // Only FINANCIAL_REDIRECTION marks the message dangerous for the trusted-contact match.
        // Any failure falls back to the plain sender.
        val isDangerous = assessment.signals.contains(ScamSignal.FINANCIAL_REDIRECTION)
        return try {
            val registry = TrustedContactRegistry.load(applicationContext)

            val result = if (senderPhone != null) {
                TrustedContactMatcher.checkIncomingPhone(registry, senderPhone, isDangerous)
            } else {
                TrustedContactMatcher.identifyEmailOrganization(registry, message.sender, isDangerous)
            }

            val organization = result.organization
            // Only an unverified match to a known organization changes the text: the sender gets
            // the organization name appended in Dutch.
            if (result.decision == TrustedContactDecision.KNOWN_ORG_UNVERIFIED && organization != null) {
                "${message.sender} (geeft aan ${organization.name} te zijn)"
            } else {
                message.sender
            }
        } catch (_: Throwable) { message.sender }
    }

    private fun onThreat(message: IncomingMessage, assessment: ScamAssessment) {
        Log.i(TAG, "Threat detected: band=${assessment.band} category=${assessment.category} channel=${message.channel} score=${"%.2f".format(assessment.score)} signals=${assessment.signals}")

        // ── Family relay ──
        val householdId = HouseholdSession.householdId(this) ?: return
        // With no household nothing happens, not even the local warning. A HIGH band with no
        // category is relayed as "suspicious_request"; a MEDIUM band with no category returns here
        // and gets no warning, relay or fleet report.
        val categoryStr = assessment.category?.name?.lowercase() ?: if (assessment.band == ScamBand.HIGH) "suspicious_request" else return

        // Warn the user directly only when no family member is linked; the request is
        // relayed to the hub either way.
        CoroutineScope(Dispatchers.IO).launch {
            val hasFamily = try {
                // Family means any member whose role is not "parent". A failed lookup counts as no
                // family, so on error the user is warned directly.
                api.circle(householdId).members.any { it.role != "parent" }
            } catch (_: Throwable) { false }

            if (!hasFamily) {
                showWarningNotification(assessment.band, message.channel)
                speakWarning(message.sender, message.channel)
            }

            try {
                // Only a sender that looks like a phone number is passed on as a phone.
                val senderPhone = if (message.sender.matches(Regex("^[\\d\\s+\\-()]+$"))) message.sender else null
                val enrichedSender = enrichSenderWithTrustedContact(message, senderPhone, assessment)
                val req = api.createRequest(
                    householdId,
                    categoryStr,
                    message.channel.name.lowercase(),
                    enrichedSender,
                    senderPhone,
                    // Band the shield computed.
                    assessment.band.name.lowercase(),
                    message.fromKnownContact
                )
                Log.i(TAG, "Request relayed to family: $req for $categoryStr on ${message.channel} sender='${message.sender}'")
            } catch (e: Throwable) {
                Log.w(TAG, "Failed to relay request to family: ${e.message}")
            }
        }

        // ── Fleet Learning ──
        // Report the detection pattern to the fleet as a 0/1 vector over the signals.
        if (assessment.band == ScamBand.HIGH || assessment.band == ScamBand.MEDIUM) {
            // One entry per ScamSignal in declaration order, so adding or reordering constants
            // changes the vector layout the fleet receives.
            val vec = ScamSignal.entries.map { if (assessment.signals.contains(it)) 1.0f else 0.0f }

            // Device language, "nl" when blank.
            val lang = java.util.Locale.getDefault().language.takeIf { it.isNotBlank() } ?: "nl"

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    api.reportThreatVector(vec, categoryStr, assessment.band.name.lowercase(), lang, householdId)
                    Log.i(TAG, "Threat vector reported to fleet (locale=$lang, category=$categoryStr)")
                } catch (_: Throwable) { /* best-effort; fail-open */ }
            }
        }
    }

    /**
     * Speak the warning aloud in Dutch and post it to the shield chat.
     * Called when no family member is linked.
     */
    private fun speakWarning(sender: String, channel: Channel) {
        val message = getString(
            R.string.notif_shield_warning_spoken,
            sender, channel.label(this)
        )
        // Show it in the app's shield chat too.
        com.pritevo.app.shield.ShieldChatEvents.post(applicationContext, message)
        // Claim TTS as the warning's owner so it displaces any in-flight speaker.
        var tts: TextToSpeech? = null
        // tts is still null when the claim is taken; if another speaker displaces this one before
        // the engine is built, the callback has nothing to stop.
        val ttsClaim = TtsArbiter.claim("NotificationShieldService") {
            tts?.stop()
            tts?.shutdown()
        }
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale("nl", "NL")
                // QUEUE_FLUSH drops anything already queued on this engine.
                tts?.speak(message, TextToSpeech.QUEUE_FLUSH, null, "scam-warning")
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {}

                    override fun onDone(utteranceId: String?) {
                        releaseAndShutdown(ttsClaim, tts)
                    }

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        releaseAndShutdown(ttsClaim, tts)
                    }
                })
            } else {
                // Init failed — release the claim rather than wedging the device.
                releaseAndShutdown(ttsClaim, tts)
            }
        }
    }

    // ═══════════════════════════════════════════════
    //  Dialer detection — presence signal feeding the suspect-call
    //  tracker. Only ongoing dialer notifications count.
    // ═══════════════════════════════════════════════

    private fun onDialerNotification(sbn: StatusBarNotification) {
        // Only ongoing dialer notifications feed the tracker.
        if (!sbn.isOngoing) return
        try {
            val n = sbn.notification
            val e = n.extras
            // Always five entries in this fixed key order, null where a key is absent.
            val textual = listOf(
                Notification.EXTRA_TITLE,
                Notification.EXTRA_TEXT,
                Notification.EXTRA_SUB_TEXT,
                Notification.EXTRA_BIG_TEXT,
                Notification.EXTRA_INFO_TEXT,
            ).map { e.getCharSequence(it)?.toString() }
            SuspectCallTracker.onDialerNotification(
                this,
                textual,
                e.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false),
                n.`when`,
            )
        } catch (t: Throwable) {
            // Best-effort: never crash the shield over a call notification.
            Log.w(TAG, "belmelding niet gelezen: ${t.message}")
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // A dismissed ongoing dialer notification is the end-of-call signal.
        if (sbn.packageName in SuspectCall.DIALER_PACKAGES && sbn.isOngoing) {
            // Debounce: only end the call if no ongoing dialer notification is left
            // AND the audio mode isn't RINGTONE/IN_CALL/IN_COMMUNICATION, checked
            // after a 1.5s grace period.
            dialerHandler.removeCallbacksAndMessages(null)
            // Pending checks were cleared just above, so a burst of removals leads to one check,
            // 1.5 s after the last removal.
            dialerHandler.postDelayed({
                // A failed lookup counts as nothing ringing, so errors lean toward ending the
                // call.
                val stillRinging = try {
                    (activeNotifications ?: emptyArray<StatusBarNotification>())
                        .any { it.packageName in SuspectCall.DIALER_PACKAGES && it.isOngoing }
                } catch (_: Throwable) { false }
                // A failed lookup reads as MODE_NORMAL, which counts as not in a call.
                val audioMode = try {
                    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
                } catch (_: Throwable) { AudioManager.MODE_NORMAL }
                val inCall = audioMode == AudioManager.MODE_IN_CALL ||
                             audioMode == AudioManager.MODE_IN_COMMUNICATION ||
                             audioMode == AudioManager.MODE_RINGTONE
                if (!stillRinging && !inCall) {
                    SuspectCallTracker.onCallEnded(this)
                }
            }, DIALER_GONE_DEBOUNCE_MS)
        }
    }

    private val dialerHandler by lazy { Handler(Looper.getMainLooper()) }

    // ═══════════════════════════════════════════════
    //  Channel detection
    // ═══════════════════════════════════════════════

    private fun channelFor(pkg: String): Channel? = when (pkg) {
        "com.whatsapp", "com.whatsapp.w4b" -> Channel.WHATSAPP
        "com.google.android.apps.messaging", "com.android.messaging" -> Channel.SMS
        "com.google.android.gm", "com.microsoft.office.outlook" -> Channel.EMAIL
        "org.telegram.messenger", "org.telegram.messenger.web" -> Channel.TELEGRAM
        "com.facebook.orca", "com.facebook.katana", "com.facebook.lite" -> Channel.FACEBOOK
        "com.instagram.android" -> Channel.INSTAGRAM
        "com.twitter.android" -> Channel.X
        "com.ss.android.ugc.trill", "com.zhiliaoapp.musically" -> Channel.TIKTOK
        "com.snapchat.android" -> Channel.SNAPCHAT
        else -> null
    }
}
