package com.pritevo.app

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.family.push.NotificationChannels
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.locale.LocaleContext
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.net.AppInfoInterceptor
import com.pritevo.app.net.HostRemovedHandler
import com.pritevo.app.push.PushTokens
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.shield.pack.ShieldPackRuntime
import com.pritevo.app.ui.HostRemovedNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Narea — Application class.
 *
 * Wires the network interceptors, the host language and the start-up
 * housekeeping (consents, tombstones, memory maintenance) per role.
 */
class NareaApp : Application() {
    /**
     * Cold-Start-Splash wird pro Prozess genau einmal gezeigt; der Flag
     * bleibt bis zum Prozess-Tod bestehen.
     */
    var splashShown = false

    /**
     * Warmup TTS engine, owned by the Application (parent build only).
     */
    var ttsWarmup: TextToSpeech? = null
        private set

    /**
     * SupervisorJob keeps one failed startup job from cancelling the other launches on this scope.
     * The IO dispatcher keeps database work off the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun attachBaseContext(base: Context) {
        // The locale has to be applied here, before onCreate, so the Application's own resources
        // already use the chosen language.
        super.attachBaseContext(LocaleContext.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()

        // Wire the device token provider: the token comes from
        // HouseholdSession (set after pairing).
        AppInfoInterceptor.deviceTokenProvider = {
            // The lambda runs on each call, so a token stored after pairing is picked up without
            // wiring the provider again.
            HouseholdSession.deviceToken(this)
        }

        // Ein serverseitig widerrufenes Gerät wischt die veraltete
        // Haushaltssitzung und markiert die Abschieds-Ansage
        // (HostRemovedNotice).
        AppInfoInterceptor.hostRemovedHandler =
            HostRemovedHandler(
                { HouseholdSession.deviceToken(this) },
                { HouseholdSession.clear(this) },
                { HostRemovedNotice.mark(this) },
            )

        // Lock the host language for prompts + tool descriptions, set
        // synchronously from the effective language before any network call.
        HostLanguage.set(LocalePreferences.getEffective(this))

        // Erstes Öffnen markieren, rollenunabhängig.
        // Best-effort: ein defekter Store bricht den App-Start nicht.
        runCatching { com.pritevo.app.proactive.QuietStart.markFirstSeen(this) }

        // Memory-Consent-Store initialisieren.
        runCatching { com.pritevo.app.memory.MemoryConsent.init(this) }

        // Capture the install kind before any default consent is applied.
        runCatching { com.pritevo.app.data.HealthConsent.captureInstallKind(this) }

        // Parent build: apply the default consents if due, then sync the
        // consent to the paired devices. Wrapped in runCatching so an error
        // cannot crash the app startup on the main thread.
        if (RolePreferences.get(this) == Role.PARENT) {
            // Both steps share one runCatching, so if applying the defaults throws, the sync is
            // not enqueued.
            runCatching {
                com.pritevo.app.data.HealthConsent.applyDefaultIfDue(this)
                com.pritevo.app.data.HealthConsentSyncWorker.enqueue(this)
            }
        }

        // Quelltombstones für alle Rollen laden, bevor irgendein Lauf synct.
        runCatching { com.pritevo.app.memory.SourceTombstones.init(this) }

        // Shield-Pack vorwärmen, falls Shield eingeschaltet ist.
        runCatching { ShieldPackRuntime.warmUpIfShieldOn(this) }

        // Offene Push-Tokens senden.
        CoroutineScope(Dispatchers.IO).launch {
            // A failed flush is caught here so the parent cleanup below still runs.
            runCatching { PushTokens.flush(this@NareaApp) }
            // Parent build: implausible Beziehungskandidaten verwerfen und
            // Kandidaten rauskehren, deren Anlass der Start-Journal schon hat.
            if (RolePreferences.get(this@NareaApp) == Role.PARENT) {
                runCatching {
                    val db = NareaDatabase.get(this@NareaApp)
                    val store = com.pritevo.app.memory.MemoryStore(
                        db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
                        db.memoryAuditDao(), hostName = { com.pritevo.app.data.Profile.name(this@NareaApp) },
                        startJournalSections = {
                            db.cachedProfileSectionDao().all().associate { it.domain to it.dataJson }
                        },
                    )
                    // Both discards share one runCatching, so a failure in the first skips the
                    // start-journal sweep.
                    store.discardImplausibleRelationCandidates()
                    store.discardCandidatesAlreadyInStartJournal()
                }
            }
        }

        // Only the family role creates notification channels here.
        if (RolePreferences.get(this) == Role.FAMILY) {
            NotificationChannels.ensure(this)
        }

        // ── Voicebox warmup (parent build only) ──────────────────────────────
        // Create TTS engine during app start so the first spoken reply has
        // no init delay.
        if (RolePreferences.get(this) == Role.PARENT) {
            // The init listener is empty; the engine is only created early and kept in ttsWarmup.
            ttsWarmup = TextToSpeech(this) { }

            // Register the receivers dynamically, process-wide.
            com.pritevo.app.proactive.PhoneFreeReceiver.register(this)
            com.pritevo.app.wellness.UserPresentReceiver.register(this)

            // Wecksignal-Poll scharfschalten.
            com.pritevo.app.wellness.WakePoll.arm(this)
        }

        // Parent build only: einmalige Personality-Migration, der
        // Memory-Consent-Default und das Falten doppelter Erinnerungen.
        if (RolePreferences.get(this) == Role.PARENT) {
            // These three jobs run concurrently, with no order among the migration, the consent
            // default and the merge pass.
            applicationScope.launch {
                runCatching {
                    val db = NareaDatabase.get(this@NareaApp)
                    val store = com.pritevo.app.memory.MemoryStore(
                        db.canonicalMemoryDao(), db.memoryCandidateDao(), db.personDao(),
                        db.memoryAuditDao(), hostName = { com.pritevo.app.data.Profile.name(this@NareaApp) },
                    )
                    com.pritevo.app.memory.PersonalityMigration.runOnce(
                        this@NareaApp, store,
                        com.pritevo.app.companion.PersonalityLearner(this@NareaApp),
                    )
                }
            }

            // Memory-Consent-Default bei der Migration anwenden.
            applicationScope.launch {
                runCatching {
                    val db = NareaDatabase.get(this@NareaApp)
                    val storage = com.pritevo.app.memory.MemoryConsent.storage(this@NareaApp)
                    val dao = db.canonicalMemoryDao()
                    com.pritevo.app.memory.MemoryConsent.runDefaultOnMigration(storage, dao)
                }
            }

            // Near-duplicate memories falten.
            applicationScope.launch {
                runCatching {
                    val db = NareaDatabase.get(this@NareaApp)
                    val folded = com.pritevo.app.memory.MemoryMergePass.run(
                        db.canonicalMemoryDao(),
                        com.pritevo.app.data.Profile.name(this@NareaApp),
                        syncStateDao = db.onlineSyncStateDao(),
                    )
                    // Logs only when the pass folded at least one memory.
                    if (folded > 0) android.util.Log.i("MemoryMerge", "folded $folded duplicate memories")
                }
            }
        }
    }
}
