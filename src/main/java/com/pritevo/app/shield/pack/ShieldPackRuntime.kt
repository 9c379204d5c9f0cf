/*
 * Holds the process-wide shield pack state and routes calls to it. warmUp or reload starts a
 * background load, one at a time. The load passes ShieldPackActivation callbacks for migration,
 * opening the shadow queue, the bundled self-test, the shared load and the bundled asset read,
 * then warms the core. Opening the shadow queue also creates the observer, so observe does nothing
 * until a load or shadowQueue has opened it and the core has a ready pack. Observations run on a
 * single daemon worker, while assess, liveDecision and kill call the core directly and turn
 * exceptions into null or nothing.
 */
package com.pritevo.app.shield.pack

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.pritevo.app.shield.NotificationShieldService
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide wiring for the shield pack: one core, one lazily-started
 * loader, and one disposable observation worker.
 *
 *  - observe() is fire-and-forget and bounded; its failures are swallowed.
 *  - assess() and liveDecision() return null instead of throwing.
 */
object ShieldPackRuntime {
    const val TAG = "NareaShieldPack"
    private const val ASSET_DIR = "shield/pack/"
    private const val BUNDLED_MANIFEST = "bundled-manifest.json"
    private const val PREFS = "narea_shield_pack"
    private const val KEY_BUNDLED_SELFTEST = "bundled_selftest"
    private const val KEY_SHARED_SELFTEST = "shared_selftest"

    val core = ShieldPackCore()

    /**
     * Live decisions use the same core as assess and observe, and their warnings are logged under
     * TAG.
     */
    val live: ShieldPackLive = ShieldPackLive(core) { msg ->
        Log.w(TAG, msg)
    }

    /**
     * Any exception from decide becomes null, so callers must read null as no verdict.
     */
    fun liveDecision(text: String, sourcePackage: String): LiveVerdict? =
        runCatching { live.decide(text, sourcePackage) }.getOrNull()

    /**
     * loading stops two load threads running at once, and warmStarted makes warmUp act once per
     * process unless thread creation fails.
     */
    private val loading = AtomicBoolean(false)
    private val warmStarted = AtomicBoolean(false)

    /**
     * One thread with up to 20 queued tasks; under DiscardPolicy a task submitted while the queue
     * is full is dropped silently, so bursts of observations can be lost.
     */
    private val worker = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(20),
        ThreadFactory { runnable ->
            Thread(runnable, "narea-shield-pack-assess").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY - 1
            }
        },
        ThreadPoolExecutor.DiscardPolicy(),
    )

    /**
     * Assigned together with observer under the lock in sinkFor; volatile so the unlocked fast
     * path sees the published value.
     */
    @Volatile
    private var queue: ShieldPackShadowQueue? = null

    @Volatile
    private var observer: ShieldPackObserver? = null

    private val activation = ShieldPackActivation(core) { msg -> Log.w(TAG, msg) }

    /**
     * Idempotent best-effort warm-up on a background thread.
     */
    fun warmUp(context: Context) {
        // Stays set even if the load later fails, so later warmUp calls do nothing and only reload
        // retries.
        if (!warmStarted.compareAndSet(false, true)) return
        startLoad(context.applicationContext)
    }

    /** Re-runs the load, even after a previous warm-up. */
    fun reload(context: Context) {
        startLoad(context.applicationContext)
    }

    private fun startLoad(app: Context) {
        // A call arriving while a load is running is ignored rather than queued, and this includes
        // reload.
        if (loading.compareAndSet(false, true)) {
            runCatching {
                Thread({
                    try {
                        runCatching { load(app) }.onFailure {
                            Log.w(TAG, "load failed: ${it.javaClass.simpleName}")
                        }
                    } finally {
                        // Cleared in finally so a failed load does not block the next reload.
                        loading.set(false)
                    }
                }, "narea-shield-pack-load").apply {
                    isDaemon = true
                    priority = Thread.NORM_PRIORITY - 1
                    start()
                }
            }.onFailure {
                // If the thread cannot be created or started, both flags are cleared so a later
                // warmUp can try again.
                loading.set(false)
                warmStarted.set(false)
            }
        }
    }

    internal fun sharedSync(app: Context): SharedPackSync {
        // Double-checked: an unlocked read first, then a second check under the lock, so only one
        // SharedPackSync is ever created.
        sharedSyncRef?.let { return it }
        synchronized(this) {
            sharedSyncRef?.let { return it }
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val created = SharedPackSync.create(
                filesDir = app.filesDir,
                appVersion = "1.2.145",
                appVersionCode = 425,
                stamps = object : SelfTestStamps {
                    // The shared pack's self-test stamp lives in private prefs, and apply writes
                    // it asynchronously.
                    override fun get(): String? = prefs.getString(KEY_SHARED_SELFTEST, null)
                    override fun put(value: String) {
                        prefs.edit().putString(KEY_SHARED_SELFTEST, value).apply()
                    }
                },
            )
            sharedSyncRef = created
            return created
        }
    }

    @Volatile
    private var sharedSyncRef: SharedPackSync? = null

    private fun load(app: Context) {
        val t0 = SystemClock.elapsedRealtime()
        noteBakedLabel(app)
        // A null result means no source was activated, so the core is not warmed and nothing is
        // logged.
        val source = activation.runLoad(
            migrate = { SharedPackPaths.ensureMigrated(app.filesDir) },
            openQueue = { sinkFor(app) },
            bundledSelfTest = { bundledSelfTestPasses(app) },
            sharedLoad = { sharedSync(app).load() },
            readBundled = { readBundled(app) },
        ) ?: return
        val warmMs = core.warmUp()
        Log.i(
            TAG,
            "shield pack ready source=$source pack=${core.ready?.packVersion} warmup_ms=$warmMs total_ms=${SystemClock.elapsedRealtime() - t0}",
        )
    }

    /**
     * Activates an already-installed pack so a running process sees it
     * without waiting for the next warm-up or reload.
     */
    internal fun activateInstalled(app: Context, files: ShieldPackFiles) {
        runCatching {
            noteBakedLabel(app)
            // The lambda relabels the shadow queue with the new pack and manifest versions, and
            // the core is warmed only when activation reports true.
            val activated = activation.activateInstalled(files) {
                shadowQueue(app).relabel(files.manifest.packVersion, files.manifest.version)
            }
            if (activated) {
                core.warmUp()
                Log.i(TAG, "shield pack ready source=store v${files.manifest.version} pack=${files.manifest.packVersion}")
            }
        }.onFailure {
            Log.w(TAG, "activate installed pack failed: ${it.javaClass.simpleName}")
        }
    }

    private fun noteBakedLabel(app: Context) {
        // Becomes null when the bundled manifest is missing or fails to parse.
        core.bakedPackVersion = readBundledManifest(app)?.packVersion
    }

    private fun readBundledManifest(app: Context): ShieldPackManifest? = runCatching {
        app.assets.open(ASSET_DIR + BUNDLED_MANIFEST).use { stream ->
            ShieldPackManifest.parseBundled(String(stream.readBytes(), Charsets.UTF_8))
        }
    }.getOrNull()

    private fun readBundled(app: Context): ShieldPackFiles? = runCatching {
        val manifest = readBundledManifest(app) ?: return null
        // Every name in FILE_NAMES is read eagerly; a missing asset throws and runCatching turns
        // that into null.
        val bytes = ShieldPackFormat.FILE_NAMES.associateWith { name -> readBundledBytes(app, name) }
        // Each manifest entry must match both the byte length and the lowercase hex SHA-256. A
        // name not among FILE_NAMES makes getValue throw, which also yields null.
        for ((name, sha) in manifest.files) {
            val content = bytes.getValue(name)
            // "%02x" gives two hex digits per byte, e.g. -1 becomes "ff" and 10 becomes "0a", so
            // the 32-byte digest becomes 64 characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(content)
                .joinToString("") { "%02x".format(it) }
            // This return leaves readBundled itself, since runCatching is inline.
            if (content.size.toLong() != sha.bytes || digest != sha.sha256) return null
        }
        ShieldPackFiles(
            manifest = manifest,
            rulesJson = String(bytes.getValue("shield-rules.json"), Charsets.UTF_8),
            policyJson = String(bytes.getValue("scamshield-policy.json"), Charsets.UTF_8),
            vectorsJsonl = String(bytes.getValue("selftest-vectors.jsonl"), Charsets.UTF_8),
        )
    }.getOrNull()

    private fun readBundledBytes(app: Context, name: String): ByteArray =
        app.assets.open(ASSET_DIR + name).use { stream -> stream.readBytes() }

    private fun bundledSelfTestPasses(app: Context): Boolean {
        val manifest = readBundledManifest(app)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return activation.bundledSelfTestPasses(
            stampKey = manifest?.let { "425:${it.packVersion}" },
            stamps = object : SelfTestStamps {
                override fun get(): String? = prefs.getString(KEY_BUNDLED_SELFTEST, null)
                override fun put(value: String) {
                    prefs.edit().putString(KEY_BUNDLED_SELFTEST, value).apply()
                }
            },
            readBundled = { readBundled(app) },
        ) { files, budget -> SharedPackSync.defaultSelfTest(
            rules = files.rulesJson,
            policy = files.policyJson,
            vectors = files.vectorsJsonl,
            denyPrefixes = files.denyPrefixes,
            budgetMs = budget,
        ) }
    }

    private fun sinkFor(app: Context): ShieldPackShadowQueue {
        queue?.let { return it }
        synchronized(this) {
            queue?.let { return it }
            val created = SharedPackPaths.openShadowQueue(app.filesDir)
            queue = created
            // The observer is bound to this queue, and observe cannot proceed until it exists.
            observer = ShieldPackObserver(core, created)
            return created
        }
    }

    /** The on-device shadow queue. Opens storage once. */
    fun shadowQueue(context: Context): ShieldPackShadowQueue =
        sinkFor(context.applicationContext)

    /**
     * Shadow-observes one notification on the bounded background worker;
     * failures are swallowed.
     */
    fun observe(context: Context, text: String, sourcePackage: String, channel: String, legacyBand: String) {
        runCatching {
            // Once the core is killed, observations stop before any warm-up is attempted.
            if (core.killed) return
            val app = context.applicationContext
            warmUp(app)
            // On a first call warmUp only starts a background load, so this usually returns until
            // the load has finished.
            if (core.ready == null) return
            val currentObserver = observer ?: return
            // The observer read above is captured, so the task does not depend on later changes to
            // the field.
            worker.execute {
                runCatching { currentObserver.observe(text, sourcePackage, channel, legacyBand) }
            }
        }.onFailure { failure ->
            if (failure !is RejectedExecutionException) {
                Log.w(TAG, "observe skipped: ${failure.javaClass.simpleName}")
            }
        }
    }

    fun assess(text: String, sourceApp: String): ShieldPackCore.Verdict? =
        runCatching { core.assess(text, sourceApp) }.getOrNull()

    fun kill(reason: String) {
        // Failures are swallowed; isKilled reads the core's flag directly.
        runCatching { core.kill(reason) }
    }

    val isKilled: Boolean get() = core.killed

    /** Convenience for settings-toggle call sites; no-op unless shield is on. */
    fun warmUpIfShieldOn(context: Context) {
        runCatching {
            // An exception from the enabled check is swallowed and no warm-up happens.
            if (NotificationShieldService.isEnabled(context)) {
                warmUp(context)
            }
        }
    }
}
