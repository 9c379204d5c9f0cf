package com.pritevo.app.shield.pack

/**
 * Activatielogica voor shield-packs: selftest van de gebundelde pack, laden bij het opstarten en
 * het activeren van geïnstalleerde packs, steeds achter een versie-monotone poort.
 */
internal class ShieldPackActivation(
    private val core: ShieldPackCore,
    private val log: (String) -> Unit = {},
) {
    private val lock = Any()

    /**
     * Of de gebundelde pack zijn selftest doorstaat. Een zekere uitkomst wordt onder [stampKey]
     * bewaard; een onbesliste uitkomst geeft alleen voor deze sessie `false`.
     */
    fun bundledSelfTestPasses(
        stampKey: String?,
        stamps: SelfTestStamps,
        readBundled: () -> ShieldPackFiles?,
        selfTest: (ShieldPackFiles, Long) -> String?,
    ): Boolean {
        if (stampKey == null) {
            core.kill("bundled_missing")
            log("bundled pack manifest unreadable: shared shield stays off")
            return false
        }
        // A stamp for a different key falls through, so a changed bundled pack is tested again.
        when (stamps.get()) {
            "$stampKey:ok" -> return true
            "$stampKey:fail" -> {
                core.kill("bundled_selftest")
                return false
            }
        }
        val bundled = readBundled() ?: run {
            core.kill("bundled_missing")
            log("bundled pack unreadable or its hash does not match: shared shield stays off")
            return false
        }
        // A deterministic failure is final. Any other failure gets one retry with 1000 ms.
        var failure = runOwn(selfTest, bundled, ShieldLimits.DEFAULT.maxMillis)
        if (failure != null && !SharedPackSync.isDeterministicOwnFailure(failure)) {
            // Onbeslist: nog één poging met een ruimer budget.
            failure = runOwn(selfTest, bundled, 1000L)
        }
        when {
            // A stamp that cannot be written only costs a rerun next start. This session's result
            // stands.
            failure == null -> try { stamps.put("$stampKey:ok") } catch (e: Throwable) {}
            SharedPackSync.isDeterministicOwnFailure(failure) -> {
                try { stamps.put("$stampKey:fail") } catch (e: Throwable) {}
                core.kill("bundled_selftest")
                return false
            }
            else -> {
                // Nothing is stamped here, so the next start runs the selftest again.
                log("bundled selftest inconclusive: at load the bundled and stored packs are " +
                    "skipped for this session; a pack installed later by a round is still activated")
                return false
            }
        }
        return true
    }

    /** Voert de selftest uit; `null` = geslaagd, een exceptie wordt een `error_*`-uitkomst. */
    private fun runOwn(
        selfTest: (ShieldPackFiles, Long) -> String?,
        files: ShieldPackFiles,
        budgetMs: Long,
    ): String? = try {
        selfTest(files, budgetMs)
    } catch (t: Throwable) {
        "error_" + t.javaClass.simpleName.take(40)
    }

    /** Activeert [files] alleen als de versie niet lager is dan die van de actieve pack. */
    fun activateGuarded(files: ShieldPackFiles): Boolean {
        // The lock makes the version check and the activation one step, so a concurrent load and
        // install cannot both pass the check against the same old version.
        synchronized(lock) {
            val active = core.ready
            // An equal version also passes, so a pack reinstalled at the same version replaces the
            // active one.
            if (!shouldActivate(active?.version, files.manifest.version)) return false
            core.activate(files)
            return true
        }
    }

    /**
     * Laadpad bij het opstarten: eerst de opgeslagen pack, anders de gebundelde. Geeft de bron
     * van de actieve pack terug, of `null` als het gedeelde shield uit blijft.
     */
    fun runLoad(
        migrate: () -> Unit,
        openQueue: () -> Unit,
        bundledSelfTest: () -> Boolean,
        sharedLoad: () -> ShieldPackFiles?,
        readBundled: () -> ShieldPackFiles?,
    ): String? {
        migrate()
        openQueue()
        // A failing bundled selftest also keeps the stored pack off.
        if (!bundledSelfTest()) return null
        var source = "bundled"
        val shared = try { sharedLoad() } catch (e: Throwable) { null }
        if (shared != null) {
            val ok = try {
                activateGuarded(shared)
            } catch (e: Throwable) {
                log("installed pack v" + shared.manifest.version +
                    " does not load: falling back to the bundled pack")
                false
            }
            if (ok) {
                source = "store v" + shared.manifest.version
            } else {
                // False can mean an equal or newer pack is already active. The label then follows
                // that active pack's version.
                val ready = core.ready
                if (ready != null) {
                    source = "store v" + ready.version
                }
            }
        }
        if (core.ready == null) {
            val bundled = readBundled() ?: run {
                core.kill("bundled_missing")
                log("bundled pack unreadable or its hash does not match: shared shield stays off")
                return null
            }
            try {
                activateGuarded(bundled)
            } catch (t: Throwable) {
                log("bundled pack does not load: " + t.javaClass.simpleName)
            }
        }
        val ready = core.ready
        // A ready pack with version 0 or lower keeps the "bundled" label.
        if (ready != null && ready.version > 0) {
            source = "store v" + ready.version
        }
        return source
    }

    /** Activeert een zojuist geïnstalleerde pack; fouten worden gelogd in plaats van gegooid. */
    fun activateInstalled(files: ShieldPackFiles, relabel: () -> Unit): Boolean {
        try {
            // A failed relabel is only logged, so the pack is still activated.
            relabel()
        } catch (t: Throwable) {
            log("relabel failed: " + t.javaClass.simpleName)
        }
        return try {
            activateGuarded(files)
        } catch (t: Throwable) {
            log("activate installed pack failed: " + t.javaClass.simpleName)
            false
        }
    }
}

/** Een kandidaat wordt actief als er nog niets actief is of zijn versie niet lager is. */
fun shouldActivate(activeVersion: Int?, candidateVersion: Int): Boolean =
    activeVersion == null || candidateVersion >= activeVersion
