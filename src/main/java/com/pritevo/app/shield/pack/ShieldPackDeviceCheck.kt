/*
 * Self-tests the bundled shield pack from assets and then, if a keyring exists, the stored shared
 * pack, logging timings, latency percentiles and heap use for each. run reads the three files from
 * assets/shield/pack, times ShieldPackSelfTest.run and then calls checkStored. Failures in the
 * stored check are caught and logged, so the bundled report is still returned. checkStored reads
 * and reverifies the current stored version under SharedPackSync.LOCK, and it self-tests a
 * Verified pack only after the lock is released. The last log line reports the runtime core's kill
 * state.
 */
package com.pritevo.app.shield.pack

import android.content.Context
import android.util.Log
import com.pritevo.app.shield.pack.shared.PackResult
import com.pritevo.app.shield.pack.shared.PackStore
import com.pritevo.app.shield.pack.shared.PackVerifier
import com.pritevo.app.shield.pack.shared.VerifiedPack

object ShieldPackDeviceCheck {
    private const val TAG = "NareaShieldPack"

    fun run(app: Context): ShieldPackSelfTest.Report {
        val rt = Runtime.getRuntime()
        // Heap use is total minus free, integer-divided to MB, so 10.5 MB reads as 10. Garbage
        // collection can make the after value smaller than the before value.
        fun usedHeapMb(): Long = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
        val heapBefore = usedHeapMb()
        val (rulesJson, policyJson, vectorsJsonl) = readAsset(app)
        val t0 = System.nanoTime()
        val report = ShieldPackSelfTest.run(rulesJson, policyJson, vectorsJsonl)
        // Integer division truncates, so 1,999,999 ns logs as 1 ms.
        val selfMs = (System.nanoTime() - t0) / 1_000_000
        Log.i(TAG, "device check pack=bundled app=1.2.145/" +
            "425 store_version=0 pack_label=bundled " +
            "vectors=${report.vectors} selftest_result=${word(report)} " +
            "selftest_ms=$selfMs ${percentiles(report)} " +
            "heap_mb_before=$heapBefore heap_mb_after=${usedHeapMb()}")
        Log.i(TAG, "device selftest (bundled) ${report.summary()}")
        // Exceptions from checkStored, including store I/O or a missing pack file, are only logged
        // by class name and do not stop run.
        runCatching { checkStored(app) { usedHeapMb() } }
            .onFailure {
                Log.w(TAG, "device check pack=stored failed " +
                    "error=${it.javaClass.simpleName.take(40)}")
            }
        Log.i(TAG, "device selftest outcome=${if (report.ok) "ok" else "fail"} " +
            "shared_shield_killed=${ShieldPackRuntime.core.getKilled()} " +
            "kill_reason=${ShieldPackRuntime.core.getKillReason() ?: "-"}")
        return report
    }

    private fun checkStored(app: Context, heapMb: () -> Long) {
        // getValue throws if the verified pack lacks the named file, and run's runCatching catches
        // that.
        fun text(pack: VerifiedPack, name: String): String =
            String(pack.files.getValue(name), Charsets.UTF_8)

        val keys = SharedPackKeys.default
        if (keys == null) {
            Log.i(TAG, "device check pack=stored result=skipped reason=no_keyring")
            return
        }
        val heapBefore = heapMb()
        val sharedStart = System.nanoTime()
        // Reading the current version and reverifying it under one lock keeps the stored version
        // from changing between the two steps.
        val (v, result) = synchronized(SharedPackSync.LOCK) {
            val v = PackStore(SharedPackPaths.rootIn(app.filesDir)).current()
            v to v?.let {
                PackVerifier.reverifyStored(it, "narea", "1.2.145",
                    keys.check)
            }
        }
        val sharedMs = (System.nanoTime() - sharedStart) / 1_000_000
        // With no stored version, this logs result=none and stops.
        if (v == null || result == null) {
            Log.i(TAG, "device check pack=stored store_version=none result=none " +
                "shared_ms=$sharedMs")
            return
        }
        val verified = result as? PackResult.Verified
        if (verified == null) {
            // A Reject logs its reason, and any other non-verified result logs "other". The
            // self-test is skipped in both cases.
            val reason = (result as? PackResult.Reject)?.reason ?: "other"
            Log.i(TAG, "device check pack=stored store_version=${v.version} " +
                "shared_result=$reason shared_ms=$sharedMs selftest_result=skipped")
            return
        }
        val p = verified.pack
        val t0 = System.nanoTime()
        val report = ShieldPackSelfTest.run(
            text(p, ShieldPackFormat.RULES),
            text(p, ShieldPackFormat.POLICY),
            text(p, ShieldPackFormat.VECTORS),
            denyPrefixes = NareaShieldProfile.effectiveDenyPrefixes(p.manifest.denyPrefixes))
        val selfMs = (System.nanoTime() - t0) / 1_000_000
        Log.i(TAG, "device check pack=stored store_version=${v.version} " +
            "pack_label=${p.manifest.packVersion} vectors=${report.vectors} " +
            "shared_result=ok shared_ms=$sharedMs selftest_result=${word(report)} " +
            "selftest_ms=$selfMs ${percentiles(report)} " +
            "heap_mb_before=$heapBefore heap_mb_after=${heapMb()}")
        Log.i(TAG, "device selftest (stored v${v.version}) ${report.summary()}")
    }

    private fun word(r: ShieldPackSelfTest.Report): String =
        if (r.ok) "ok" else (r.reason ?: "fail")

    private fun percentiles(r: ShieldPackSelfTest.Report): String =
        "p50_us=${r.p50Us} p95_us=${r.p95Us} max_us=${r.maxUs}"

    private fun readAsset(app: Context): Triple<String, String, String> =
        Triple(
            readAssetText(app, ShieldPackFormat.RULES),
            readAssetText(app, ShieldPackFormat.POLICY),
            readAssetText(app, ShieldPackFormat.VECTORS),
        )

    private fun readAssetText(app: Context, name: String): String =
        app.assets.open("shield/pack/" + name).use { String(it.readBytes(), Charsets.UTF_8) }
}
