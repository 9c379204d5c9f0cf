/*
 * Robolectric tests of the voice layer. Cloud speech falls back to the device TextToSpeech when
 * the server answers 503 while offline. A new device line releases the caller of the line it cuts
 * off. Offline recognition without a Vosk model reports failures and no transcript. The normalizer
 * mends names as whole words, and the reminder service speaks and then stops itself. The device
 * engine's init listener is fired by hand with SUCCESS, and the main looper is pumped because
 * completion callbacks arrive there.
 */
package com.pritevo.app.voice

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("narea.api")
        server.shutdown()
    }

    private fun goOffline() {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the legacy connectivity query reports the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    /** Runs the main looper until [job] ends; the engine reports each line done on it. */
    private fun awaitOnMain(job: Job) {
        // Pumps the main looper every 10 ms for at most 10 s. The assert then fails the test
        // instead of letting it hang.
        val until = System.currentTimeMillis() + 10_000
        while (!job.isCompleted && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("speaking did not finish", job.isCompleted)
    }

    @Test
    fun replyIsSpokenByTheDeviceVoiceWhenTheCloudVoiceCannotBeHad() {
        goOffline()
        // Two 503s are queued, although only the first request's path is checked below.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(503))
        val local = TextToSpeechManager(ctx)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Fired by hand, so isReady below reflects exactly this callback.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(local.isReady)
        val tts = CloudTtsManager(ctx, local)

        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.launch(Dispatchers.IO) { tts.speak("Goedemorgen, hoe gaat het?") }
        awaitOnMain(job)

        // Even offline, the cloud endpoint is tried first, and its failure leads to the device
        // voice.
        assertEquals("/api/companion/synthesize", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals("Goedemorgen, hoe gaat het?", shadowOf(engine).lastSpokenText)
        // The arbiter no longer reports speaking once the fallback line has finished.
        assertFalse(TtsArbiter.isSpeaking())
    }

    @Test
    fun aNewLineOnTheDeviceVoiceReleasesTheCallerOfTheLineItCutsOff() {
        val local = TextToSpeechManager(ctx)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val first = GlobalScope.launch(Dispatchers.Unconfined) { local.speak("Goedemorgen") }
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val second = GlobalScope.launch(Dispatchers.Unconfined) { local.speak("Tijd voor je pillen") }
        awaitOnMain(second)
        // If the second line did not release the first caller, this wait would time out.
        awaitOnMain(first)
    }

    @Test
    fun offlineWithoutAVoskModelTheFailureReachesTheCallerAndNoTranscript() {
        val failures = mutableListOf<String>()
        val heard = mutableListOf<String>()
        // isOnline always returns false, so the Vosk path is taken, and the Vosk manager is only
        // built lazily on first use.
        val speech = HybridSpeechManager(
            CloudSpeechManager(onFailure = { failures += "cloud: $it" }),
            lazy { VoskSpeechManager(ctx, onFailure = { failures += it }) },
            isOnline = { false },
        )
        speech.startListening { heard += it }
        // The model unpacks on a worker thread and reports back on the main thread.
        val until = System.currentTimeMillis() + 5_000
        // Waits for two failures or 5 s, whichever comes first, because the callbacks arrive
        // through the main looper.
        while (failures.size < 2 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Neither message has the "cloud: " prefix, so both came from the Vosk callback, in this
        // order.
        assertEquals(
            listOf("Even geduld, Narea start nog op…", "De stem kon niet worden geladen."),
            failures,
        )
        assertTrue(heard.isEmpty())
        speech.shutdown()
    }

    @Test
    fun transcriptNormalizerMendsMisheardNamesAsWholeWordsOnly() {
        // A lower-case mishearing is mended and capitalised, and a spaced-out one is joined. A
        // longer word that only resembles the name is left unchanged.
        assertEquals("Narea, wat is het weer?", TranscriptNormalizer.normalize("naria, wat is het weer?"))
        assertEquals("Hoi Narea", TranscriptNormalizer.normalize("Hoi NA REA"))
        assertEquals("narrear blijft", TranscriptNormalizer.normalize("narrear blijft"))
    }

    @Test
    fun reminderIsSpokenByTheForegroundServiceWhichThenStops() {
        // speak only starts the service. Robolectric records the started intent, and the test
        // builds and starts the service from it.
        VoiceReminderService.speak(ctx, "Tijd voor je pillen", skipChime = true)
        val intent = shadowOf(ctx as Application).nextStartedService
        val service = Robolectric.buildService(VoiceReminderService::class.java, intent).create().startCommand(0, 1).get()
        // The service has gone to the foreground before the engine is even initialised.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val until = System.currentTimeMillis() + 10_000
        // Pumps the looper until the service stops itself, giving up after 10 s.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("Tijd voor je pillen", shadowOf(engine).lastSpokenText)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
