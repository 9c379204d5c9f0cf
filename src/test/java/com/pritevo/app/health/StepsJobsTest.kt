/*
 * Feeds fake step-counter totals to StepsCounter through Robolectric's SensorManager shadow, then
 * runs ActivitySyncWorker directly and checks what it posts. Setup gives the code a fresh
 * database, a mock server for paired household hh1, the parent role, a yes to health consent, a
 * registered step sensor and the activity-recognition permission. The counter is stopped before
 * the worker runs, so the one extra reading reaches only the worker's own listener.
 */
package com.pritevo.app.health

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.startForPairedHousehold
import com.pritevo.app.stopBackend
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.wellness.ActivitySyncWorker
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Steps from the step counter to the family: counted per day, read once more and sent by the activity sync. */
@RunWith(RobolectricTestRunner::class)
class StepsJobsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    /**
     * A getter, so the service is fetched from the current context on every use.
     */
    private val sensorManager get() = context.getSystemService(SensorManager::class.java)
    private val sensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @Before
    fun setUp() {
        forgetNareaDatabase()
        server.startForPairedHousehold(context)
        RolePreferences.set(context, Role.PARENT)
        HealthConsent.answer(context, HealthConsentPolicy.Answer.YES)
        shadowOf(sensorManager).addSensor(sensor)
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    @After
    fun tearDown() {
        forgetNareaDatabase()
        server.stopBackend()
    }

    /**
     * A step-counter event carries the running total in its single value, which the builder wraps.
     */
    private fun stepCount(total: Float) = SensorEventBuilder.newBuilder(sensor, floatArrayOf(total)).build()

    @Test
    fun stepsCountedFromTheSensorAreSyncedToTheFamily() {
        val counter = StepsCounter(context)
        counter.start()
        shadowOf(sensorManager).sendSensorEventToListeners(stepCount(1_000f))
        shadowOf(sensorManager).sendSensorEventToListeners(stepCount(1_250f))
        // The counter counts from the first reading it sees; walking is logged as activity.
        assertEquals(250, counter.todaySteps)
        fun walkingLogged() = runBlocking { NareaDatabase.get(context).activityEventDao().since(0L) }
            .any { it.eventType == "STEPS" }
        // The walking event is written off the calling thread, so this polls the database for up
        // to 5 seconds.
        val logDeadline = System.currentTimeMillis() + 5_000
        while (!walkingLogged() && System.currentTimeMillis() < logDeadline) Thread.sleep(20)
        assertTrue(walkingLogged())
        counter.stop()

        // The sync takes one fresh reading of the sensor before it sends today's total.
        val worker = TestListenableWorkerBuilder<ActivitySyncWorker>(context).build()
        val result = runBlocking {
            // doWork runs on Default so that this thread can wait for the worker's listener to
            // register and then deliver a reading to it.
            val run = async(Dispatchers.Default) { worker.doWork() }
            val deadline = System.currentTimeMillis() + 5_000
            while (shadowOf(sensorManager).listeners.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
            shadowOf(sensorManager).listeners.forEach { it.onSensorChanged(stepCount(1_400f)) }
            run.await()
        }
        assertTrue(result is ListenableWorker.Result.Success)

        // Drains every recorded request, with a 50 ms timeout ending the sequence; single requires
        // exactly one health-sync post among them.
        val sent = generateSequence { server.takeRequest(50, TimeUnit.MILLISECONDS) }
            .single { it.path == "/api/households/hh1/health-sync" }
        val body = Json.parseToJsonElement(sent.body.readUtf8()).jsonObject
        // 400 is 1_400 minus the baseline of 1_000.
        assertEquals(400, body["stepCount"]!!.jsonPrimitive.content.toInt())
        assertEquals(StepSync.dayEpoch(LocalDate.now()), body["date"]!!.jsonPrimitive.content.toLong())
    }
}
