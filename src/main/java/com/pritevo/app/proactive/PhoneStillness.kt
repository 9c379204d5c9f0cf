package com.pritevo.app.proactive

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Beweegt het toestel? Korte steekproef van de versnellingsmeter: één meting
 * van [SAMPLE_MS], daarna stopt de luisteraar.
 */
object PhoneStillness {

    /** Hoe lang we luisteren. */
    const val SAMPLE_MS = 2_000L

    /** Min aantal metingen; minder → geen betrouwbare meting. */
    private const val MIN_SAMPLES = 10

    /** Bereik van de magnitudes (m/s²) boven dit → het toestel beweegt. */
    private const val MOVING_RANGE = 0.25f

    /**
     * Pure beslisser, JVM-testbaar: te weinig metingen telt als bewegend; anders
     * beweegt het toestel als het bereik boven de drempel ligt.
     */
    fun isMoving(magnitudes: FloatArray): Boolean {
        // Here too few samples means moving; movingNow checks the count first and returns false
        // instead.
        if (magnitudes.size < MIN_SAMPLES) return true
        // Using the spread, not the level, cancels out gravity: magnitudes 9.70 to 9.90 give 0.20,
        // so still.
        val range = magnitudes.max() - magnitudes.min()
        return range > MOVING_RANGE
    }

    /** Beweegt het toestel nu? Zonder sensor of met te weinig metingen: nee. */
    fun movingNow(context: Context): Boolean =
        sampleMagnitudes(context)?.let { it.size >= MIN_SAMPLES && isMoving(it) } ?: false

    /** Luister kort naar de versnellingsmeter; null als er geen sensor is. */
    private fun sampleMagnitudes(context: Context): FloatArray? {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return null
        val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
        val values = ArrayList<Float>()
        // Callbacks run on their own thread, so blocking the caller below does not stop events
        // arriving.
        val thread = HandlerThread("narea-still").apply { start() }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val m = sqrt(
                    (e.values[0] * e.values[0] + e.values[1] * e.values[1] +
                        e.values[2] * e.values[2]).toDouble(),
                ).toFloat()
                // Written on the sensor thread and read on the caller, hence the lock.
                synchronized(values) { values.add(m) }
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
        }
        try {
            sm.registerListener(
                listener, accel, SensorManager.SENSOR_DELAY_GAME, Handler(thread.looper),
            )
            // Nothing counts this latch down: it is a fixed 2 s wait, and an interrupt throws out
            // only after finally has unregistered.
            CountDownLatch(1).await(SAMPLE_MS, TimeUnit.MILLISECONDS)
        } finally {
            sm.unregisterListener(listener)
            thread.quitSafely()
        }
        // The copy is taken under the lock, so a late event cannot change it.
        return synchronized(values) { values.toFloatArray() }
    }
}
