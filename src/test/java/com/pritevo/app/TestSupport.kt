package com.pritevo.app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.proactive.ProactiveVoiceAnswerFlow
import com.pritevo.app.wellness.MorningWakeScheduler
import kotlinx.coroutines.sync.Mutex
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Drops NareaDatabase's shared instance, so the next get opens the file anew. Robolectric keeps
 * static fields between tests while each test gets fresh files: call it before and after a test
 * that opens the app's database.
 */
fun forgetNareaDatabase() {
    val field = NareaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as NareaDatabase?)?.close()
    field.set(null, null)
}

/**
 * Starts this server as the app's backend (the `narea.api` setting) for a paired household
 * ("hh1", device token "device-1"): [answer] replies to the calls it knows, every other call
 * gets `{}`.
 */
fun MockWebServer.startForPairedHousehold(context: Context, answer: (RecordedRequest) -> MockResponse? = { null }) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request) ?: MockResponse().setBody("{}")
    }
    start()
    System.setProperty("narea.api", url("/api").toString())
    HouseholdSession.save(context, "hh1", "PAIR1", deviceToken = "device-1")
}

/** Stops the backend [startForPairedHousehold] started and drops its setting. */
fun MockWebServer.stopBackend() {
    shutdown()
    System.clearProperty("narea.api")
}

/**
 * Drops the AndroidViewModel factory's static instance, which keeps the first test's Application
 * (Robolectric keeps static fields between tests): view models then get this test's.
 */
fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Runs the main looper until the app's process-wide locks are free (the morning wake's rebuild,
 * the profile, medication and voice message syncs, the popup's answer flow). The parent's view
 * model and the popup take them in coroutines that resume on the main looper, and Robolectric
 * empties that looper after each test: a lock held then stays held, and a later class's caller
 * waits for ever. Call it once the activity has closed, before the database is dropped.
 */
fun awaitProcessLocks() {
    val locks = listOf(
        MorningWakeScheduler::class.java to "rebuildMutex",
        Class.forName("com.pritevo.app.profile.HostProfileSyncKt") to "syncMutex",
        Class.forName("com.pritevo.app.medication.MedicationSyncKt") to "syncMutex",
        Class.forName("com.pritevo.app.voicemessage.VoiceMessageSyncKt") to "syncMutex",
        ProactiveVoiceAnswerFlow::class.java to "mutex",
    ).map { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.get(null) as Mutex }
    val deadline = System.currentTimeMillis() + 10_000
    while (locks.any { it.isLocked }) {
        check(System.currentTimeMillis() < deadline) { "a process-wide lock is still held" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
