package com.pritevo.app.health

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.wellness.ActivityTracker
import java.time.LocalDate

/**
 * Day-keyed step counting.
 *
 * The `STEP_COUNTER` sensor delivers the count since device reboot, not
 * per-day — this class turns the raw stream into per-day totals.
 *
 * Nothing leaves the device here. The totals sit in the private "steps" prefs
 * file; [StepSync] uploads them, and the only ongoing signal is `STEPS` via
 * [ActivityTracker].
 */
class StepsCounter(private val context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val stepCounter = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    /**
     * This is the same "steps" file that StepSync reads; both names must match.
     */
    private val prefs = context.getSharedPreferences("steps", Context.MODE_PRIVATE)
    /**
     * Kept in memory only, so each new instance logs its first movement at once.
     */
    private var lastMovementLoggedAt = 0L

    /** Today's steps — 0 when the stored day is not today. */
    private val stepsToday: Int
        get() {
            val state = StepDayStore.load(prefs)
            // A total kept from an earlier day reads as 0 until today's first reading.
            return if (state.day == LocalDate.now()) state.steps else 0
        }

    /** Today's steps as the UI shows them. */
    val todaySteps: Int get() = stepsToday

    /**
     * Whether physical-activity permission is granted. On API 29+ the step-counter
     * sensor returns no data without it.
     */
    fun isGranted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    fun start() {
        // Nothing is measured without an active consent — the sensor stays off.
        if (!HealthConsent.allowsHealth(context)) {
            Log.i("StepsCounter", "no health consent - step counting off")
            return
        }
        if (stepCounter == null) {
            Log.w("StepsCounter", "no step sensor on this device — steps stay at 0")
            return
        }
        if (!isGranted()) {
            // Without ACTIVITY_RECOGNITION the sensor delivers nothing (API 29+), so say why.
            Log.w("StepsCounter", "ACTIVITY_RECOGNITION not granted — sensor cannot register, steps stay at 0")
            return
        }
        // stepCounter is non-null here, so sensorManager is too; false means the system refused
        // the listener.
        val registered = sensorManager?.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL) ?: false
        if (!registered) {
            Log.w("StepsCounter", "registerListener refused for the step sensor — steps stay at 0")
            return
        }
        // Set only after every check passed and registration succeeded.
        active = this
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        // Identity check, so stopping an older instance never clears a newer active one.
        if (active === this) active = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        // Loaded before apply so the previous counter value can be compared with the new one.
        val before = StepDayStore.load(prefs)
        val total = event.values[0].toLong()
        val date = LocalDate.now()
        val update = StepDayStore.apply(prefs, total, date)

        // Skipped on the very first reading ever (a total, not a measured delta).
        if (update.state.last > before.last && before.day != null) {
            recordMovement()
        }
    }

    private fun recordMovement() {
        // Wall clock: if it moves back, the difference is negative and signals pause until it
        // catches up.
        val now = System.currentTimeMillis()
        // At most one activity signal per five minutes.
        if (now - lastMovementLoggedAt < 300_000L) return
        lastMovementLoggedAt = now
        // The time is stored first, so a failed log still counts toward the five minutes.
        runCatching { ActivityTracker.log(context, "STEPS") }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Age-adjusted healthy-activity alert. */
    fun getHealthStatus(parentAge: Int): HealthAlert? {
        val benchmark = getAgeAdjustedBenchmark(parentAge)
        val min = benchmark.first

        return when {
            stepsToday < min && stepsToday >= min * 0.7 -> HealthAlert(
                "LOW_STEPS",
                "Vandaag zijn er $stepsToday stappen. " +
                    "Dit is onder de gezonde norm voor jouw leeftijd (${benchmark.first}–${benchmark.second}).",
                "yellow",
                "Probeer wat extra te wandelen, bijvoorbeeld naar de keuken of buiten."
            )
            stepsToday < min * 0.7 -> HealthAlert(
                "INACTIVITY",
                "Vandaag zeer lage activiteit. Hoe gaat het met jou?",
                "red",
                "Familie: Controleert of alles goed is."
            )
            else -> null
        }
    }

    /** The (min, max) healthy daily steps for [age]. */
    private fun getAgeAdjustedBenchmark(age: Int): Pair<Int, Int> = when {
        // Ten-year bands; any age under 50, including 0, gets the first band, and age 65 gives
        // 6000 to 9000.
        age < 50 -> 8000 to 12000
        age < 60 -> 7000 to 10000
        age < 70 -> 6000 to 9000
        age < 80 -> 5000 to 8000
        else -> 3000 to 6000
    }

    companion object {
        /** The currently registered instance, if any. */
        @Volatile
        var active: StepsCounter? = null
            private set
    }
}
