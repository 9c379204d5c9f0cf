package com.pritevo.app.health

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.pritevo.app.data.HealthConsent
import java.time.LocalDate
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Takes one reading of the step counter into the "steps" store ([StepDayStore]), so a sync run
 * sends a fresh total even when no [StepsCounter] is listening. Under the same conditions as
 * [StepsCounter.start]; no reading within [timeoutMs] leaves the store as it was.
 */
suspend fun readStepSensorOnce(context: Context, timeoutMs: Long = 5_000L) {
    if (!HealthConsent.allowsHealth(context)) return
    val app = context.applicationContext
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
    if (!StepsCounter(app).isGranted()) return
    val total = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine<Long?> { cont ->
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
                    sensorManager.unregisterListener(this)
                    if (cont.isActive) cont.resume(event.values[0].toLong())
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            cont.invokeOnCancellation { sensorManager.unregisterListener(listener) }
            if (!sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                cont.resume(null)
            }
        }
    } ?: return
    val prefs = app.getSharedPreferences("steps", Context.MODE_PRIVATE)
    StepDayStore.apply(prefs, total, LocalDate.now())
}
