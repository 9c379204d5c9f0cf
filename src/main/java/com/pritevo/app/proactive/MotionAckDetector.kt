package com.pritevo.app.proactive

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Watches for significant device movement while the app is mid-flow so NAREA can treat that as an
 * acknowledgment for voice confirmation prompts.
 */
object MotionAckDetector {

    private const val MOVEMENT_THRESHOLD = 2.0f // m/s² acceleration change

    private var sensorManager: SensorManager? = null
    private var listener: SensorEventListener? = null

    /**
     * Start listening for motion via LINEAR_ACCELERATION (gravity-subtracted). Calls [onMotion]
     * when significant movement is detected. Call [stop] when the flow completes.
     */
    fun start(context: Context, onMotion: () -> Unit) {
        // Stopping first ensures a repeated start never leaves an earlier listener registered,
        // which would deliver callbacks twice.
        stop(context)
        // Without a sensor service or a suitable sensor, nothing is registered and onMotion never
        // fires.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor: Sensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)  // fallback for devices without LINEAR_ACCEL
            ?: return

        // This state is per start and captured by the listener, so every start begins a fresh
        // gravity estimate.
        var gravity = floatArrayOf(0f, 0f, 0f)
        var gravityInitialized = false

        val l = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Every event above the threshold calls onMotion again, so one shake can fire it
                // many times until stop.
                val magnitude: Float = if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
                    // Already gravity-corrected — magnitude of vector = net acceleration
                    kotlin.math.sqrt(
                        event.values[0] * event.values[0] +
                            event.values[1] * event.values[1] +
                            event.values[2] * event.values[2]
                    )
                } else {
                    // Manual high-pass filter for ACCELEROMETER fallback
                    if (!gravityInitialized) {
                        // The first accelerometer sample seeds the gravity estimate and is not
                        // judged. Starting from zero would read the full ~9.8 m/s² of gravity as
                        // movement.
                        gravity = floatArrayOf(event.values[0], event.values[1], event.values[2])
                        gravityInitialized = true
                        return
                    }
                    // Gravity keeps 80% of its old estimate and takes 20% of each sample. With the
                    // device held still, the samples minus the estimate approach 0.
                    val alpha = 0.8f
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]
                    val lx = event.values[0] - gravity[0]
                    val ly = event.values[1] - gravity[1]
                    val lz = event.values[2] - gravity[2]
                    kotlin.math.sqrt(lx * lx + ly * ly + lz * lz)
                }
                // magnitude < threshold is still — ignore
                if (isSignificantMotion(magnitude)) onMotion()
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_UI)
        // These are stored only after registering, so stop can unregister exactly this listener.
        sensorManager = sm
        listener = l
    }

    fun stop(context: Context) {
        // Does nothing when no listener is registered.
        listener?.let { sensorManager?.unregisterListener(it) }
        sensorManager = null
        listener = null
    }

    /** True when [magnitude] exceeds the movement threshold and should count as an acknowledgment. */
    fun isSignificantMotion(magnitude: Float): Boolean = magnitude > MOVEMENT_THRESHOLD
}
