/*
 * Checks that one notification-listener poll turns away rules and a shared pack that a non-pinned
 * key signed, while the shield's state stays as it was. A mock backend serves a tampered active
 * rule set, an unsigned shadow set and a shared-pack manifest whose signature is valid but made
 * with a throwaway EC key. The single test connects the listener, waits for the shadow fetch and
 * for the pack verdict in the log, and then checks that no rules, shadow set, stored pack or ready
 * runtime came from the poll.
 */
package com.pritevo.app.shield

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.shield.pack.SharedPackPaths
import com.pritevo.app.shield.pack.ShieldPackRuntime
import com.pritevo.app.shield.pack.SharedPackKeys
import com.pritevo.app.shield.pack.shared.PackManifest
import com.pritevo.app.shield.pack.shared.PackManifestCodec
import com.pritevo.app.shield.pack.shared.PackStore
import com.pritevo.app.shield.rules.ShieldRulesStore
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The listener's poll: rules and shared pack signed by anyone but the pinned keys are refused,
 * and the shield keeps the rules it had.
 */
@RunWith(RobolectricTestRunner::class)
class ShieldSyncTest {

    /**
     * Robolectric's application context, which the paired-household helper and the pack store both
     * use.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    // A key of our own: it signs, but the app trusts only its pinned keys.
    private val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    /**
     * Returns the ECDSA P-256 signature of the bytes under the stranger's private key, in Base64
     * with NO_WRAP so the result has no line breaks.
     */
    private fun sign(bytes: ByteArray): String = Base64.encodeToString(
        Signature.getInstance("SHA256withECDSA").run {
            initSign(stranger.private)
            update(bytes)
            sign()
        },
        Base64.NO_WRAP,
    )

    /**
     * Builds the feed envelope for one stage: the rules text sits in rulesJson as a string, and a
     * null signature is written as JSON null rather than left out.
     */
    private fun rules(stage: String, signature: String?): String {
        val json = """{"schema":1,"version":99,"stage":"$stage","scamNumberPrefixes":["+3197"]}"""
        return JSONObject().put("stage", stage).put("version", 99).put("rulesJson", json)
            .put("signature", signature ?: JSONObject.NULL).toString()
    }

    /**
     * Rounded down to whole seconds; for example 1_700_000_123_456 becomes 1_700_000_123_000.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000
    /**
     * The manifest was created an hour ago and expires in seven days, so its time window holds and
     * only the signer can refuse it. Every file entry declares 64 zero hex digits and size 2,
     * which matches the two-byte "{}" the server hands out for each file.
     */
    private val manifest = PackManifestCodec.canonical(
        PackManifest(
            format = PackManifestCodec.FORMAT, product = "narea", version = 7, packVersion = "2026.12.1",
            policyVersion = "2026-12-01.1", stage = "active", createdMs = now - 3_600_000L,
            expiresMs = now + 7 * 86_400_000L, minAppVersion = "1.0.0", keyId = SharedPackKeys.KEY_ID,
            alg = SharedPackKeys.ALG, denyPrefixes = emptyList(),
            files = PackManifestCodec.FILE_NAMES.associateWith { PackManifest.FileEntry("0".repeat(64), 2) },
        ),
    ).toByteArray()

    @Before
    fun setUp() {
        ShadowLog.clear()
        // Only the routes below are answered here; what a null result leads to is up to the
        // helper.
        server.startForPairedHousehold(context) { request ->
            val path = request.path!!.removePrefix("/api")
            when {
                // Signed by a stranger over other text: tampered.
                path == "/shield/rules?stage=active" ->
                    MockResponse().setBody(rules("active", sign("{}".toByteArray())))
                // The shadow set carries no signature at all.
                path == "/shield/rules?stage=shadow" -> MockResponse().setBody(rules("shadow", null))
                path == "/threats/immunizations?since=0" -> MockResponse().setBody("""{"immunizations":[]}""")
                // Sent as raw bytes so that the body matches exactly what was signed.
                path == "/shield/shared-pack/manifest.json" -> MockResponse().setBody(Buffer().write(manifest))
                // A real signature over these exact bytes, but made with the stranger's key rather
                // than a pinned one.
                path == "/shield/shared-pack/manifest.sig" -> MockResponse().setBody(sign(manifest))
                // Each pack file for version 7 gets the two-byte body that the manifest's size
                // entries expect.
                path.startsWith("/shield/shared-pack/7/") -> MockResponse().setBody("{}")
                else -> null
            }
        }
    }

    @After
    fun tearDown() {
        server.stopBackend()
    }

    /**
     * Drains recorded requests until one matches; other requests are skipped. If 10 seconds pass
     * with nothing new, it throws AssertionError, which fails the test.
     */
    private fun awaitRequest(path: String) {
        while (true) {
            val r = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request for $path")
            if (r.path == "/api$path") return
        }
    }

    @Test
    fun aTamperedOrUnsignedSetIsRefusedAndTheRulesStay() {
        // Taken before the service starts so the check at the end can compare against it.
        val before = ShieldRulesStore.current()
        // The listener connection starts the sync; the test does not call the poll itself.
        Robolectric.setupService(NotificationShieldService::class.java).onListenerConnected()

        // The stages are fetched one after the other, so the active set has been judged by then.
        awaitRequest("/shield/rules?stage=shadow")
        // The pack round fetched everything, then judged the manifest's signature.
        val verdict = "shared pack round: reject_signature"
        // Ten seconds in nanoseconds; the log is checked every 50 ms until the verdict shows up or
        // the deadline runs out.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (ShadowLog.getLogsForTag("NareaShieldPack").none { it.msg == verdict }) {
            assertTrue("no pack verdict", System.nanoTime() < deadline)
            Thread.sleep(50)
        }

        // The rules are unchanged, and no "+3197" prefix from the served set made it in.
        assertEquals(before, ShieldRulesStore.current())
        assertEquals(emptyList<String>(), ShieldRulesStore.current().scamNumberPrefixes)
        assertNull(ShieldRulesStore.shadow())
        // Nothing was stored as the current pack, and the runtime has no ready core.
        assertNull(PackStore(SharedPackPaths.rootIn(context.filesDir)).current())
        assertNull(ShieldPackRuntime.core.ready)
    }
}
