package com.pritevo.app.wellness

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.proactive.DayPlanner
import com.pritevo.app.proactive.Priority
import com.pritevo.app.proactive.RangePolicy
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerScheduler
import com.pritevo.app.proactive.TriggerSourceType
import com.pritevo.app.proactive.TriggerStatus
import com.pritevo.app.proactive.parseNlTime
import com.pritevo.app.profile.readString
import com.pritevo.app.role.HostOnly
import com.pritevo.app.shield.watch.ProtectionWatch
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * MorningWellnessManager detecteert ochtendactiviteit en plant de ochtendcheck.
 *
 * Triggert een proactieve "goedemorgen" check als:
 * - Het ochtend is (5:00 - 12:00)
 * - Er nog niet is gevraagd vandaag
 * - De gebruiker het scherm aanzet, fysiek beweegt, of de app op de voorgrond brengt
 */
class MorningWellnessManager(private val context: Context) {

    companion object {
        /**
         * Gedeelde dag-claim: voorkomt dat de ochtendcheck op één dag meer dan eens wordt ingepland.
         */
        internal val dayClaim = DayClaim()

        /**
         * The flag lives in the companion, so detection by one instance blocks the others until it
         * is reset.
         */
        private val activityDetectedFlag = AtomicBoolean(false)

        /**
         * De deterministische trigger-id van de ochtendcheck voor [day].
         */
        fun checkIdFor(day: LocalDate): String = "morning-wellness-$day"
    }

    private val KEY_MORNING_CHECK_TIME = "morning_check_time"
    private val sensorManager: SensorManager? =
        context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val linearAccel: Sensor? =
        sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val accelerometer: Sensor? =
        sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val prefs = context.getSharedPreferences("morning_wellness", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Drempel in m/s² voor beweging.
     */
    private val movementThreshold = 2.0f
    private val confirmationWindowMs = 3000L

    // Zwaartekracht-schatting voor het low-pass filter
    private var gravityEstimate = floatArrayOf(0f, 0f, 0f)
    private var gravityInitialized = false

    private var movementStartTime = 0L

    /**
     * Bewegingsdetectie: LinearAcceleration als primair (geen zwaartekracht-subtractie
     * nodig), terugval op Accelerometer (zwaartekracht via low-pass filter).
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // After detection, once asked, or outside the morning, samples are ignored, so the
            // movement window does not advance.
            if (getActivityDetected() || hasAskedToday() || !isMorningWindow()) return

            when (event.sensor.type) {
                // Linear Acceleration: already had gravity removed by Android
                Sensor.TYPE_LINEAR_ACCELERATION -> {
                    val mag = sqrt(
                        event.values[0] * event.values[0] +
                        event.values[1] * event.values[1] +
                        event.values[2] * event.values[2]
                    )
                    checkMovement(mag)
                }

                // Accelerometer: fallback met low-pass gravity removal
                Sensor.TYPE_ACCELEROMETER -> {
                    // Low-pass filter om zwaartekracht te subtraheren
                    val alpha = 0.8f
                    // The first sample only seeds the estimate. Measuring against the zero start
                    // value would report roughly the full gravity as movement.
                    if (!gravityInitialized) {
                        gravityEstimate[0] = event.values[0]
                        gravityEstimate[1] = event.values[1]
                        gravityEstimate[2] = event.values[2]
                        gravityInitialized = true
                        return
                    }
                    // With alpha 0.8, each sample moves the estimate 20% toward the new reading.
                    gravityEstimate[0] = alpha * gravityEstimate[0] + (1 - alpha) * event.values[0]
                    gravityEstimate[1] = alpha * gravityEstimate[1] + (1 - alpha) * event.values[1]
                    gravityEstimate[2] = alpha * gravityEstimate[2] + (1 - alpha) * event.values[2]

                    val linearX = event.values[0] - gravityEstimate[0]
                    val linearY = event.values[1] - gravityEstimate[1]
                    val linearZ = event.values[2] - gravityEstimate[2]
                    val mag = sqrt(linearX * linearX + linearY * linearY + linearZ * linearZ)
                    checkMovement(mag)
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // MARK: - Activiteit status

    private fun getActivityDetected(): Boolean = activityDetectedFlag.get()
    private fun setActivityDetected(value: Boolean) {
        activityDetectedFlag.set(value)
    }

    /**
     * Registreert gemeten beweging. Als [movementThreshold] wordt
     * overschreden voor minstens [confirmationWindowMs], is het activiteitsdetectie.
     */
    private fun checkMovement(magnitude: Float) {
        if (magnitude > movementThreshold) {
            // Zero means no run above the threshold is in progress.
            if (movementStartTime == 0L) {
                movementStartTime = System.currentTimeMillis()
            } else {
                val elapsed = System.currentTimeMillis() - movementStartTime
                // This is only evaluated when a new sample arrives, so confirmation needs a sample
                // at least 3000 ms after the first one above the threshold.
                if (elapsed >= confirmationWindowMs) {
                    onActivityDetected("beweging")
                }
            }
        } else {
            // A single sample at or below the threshold restarts the window.
            movementStartTime = 0L
        }
    }

    // MARK: - Lifecycle

    /**
     * Registreert de bewegingssensor, tenzij vandaag al is gevraagd. Een recent
     * scherm-aan in de ochtend plant de check direct in.
     */
    fun start() {
        if (hasAskedToday()) return

        // Linear acceleration is preferred. Without either sensor, only screen-on or the app
        // coming to the foreground can trigger the check.
        val sensor = linearAccel ?: accelerometer
        if (sensor != null) {
            sensorManager?.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
        }

        // Beschouw recente ontgrendeling als activiteitsdetectie (max 1 uur oud)
        val lastUnlock = prefs.getLong("last_unlock_time", 0)
        val now = System.currentTimeMillis()
        // 60 * 60 * 1000 is 3,600,000 ms, which fits in an Int.
        if (lastUnlock > 0 && now - lastUnlock < 60 * 60 * 1000 && isMorningWindow() && !hasAskedToday()) {
            scheduleWellnessCheck("recent gebruik")
        }
    }

    /** Stopt de sensoren. */
    fun stop() {
        // Only the listener is removed; the detection flag and movement window are left as they
        // are.
        sensorManager?.unregisterListener(sensorListener)
    }

    /**
     * Wordt aangeroepen bij scherm-aan (SCREEN_ON).
     * Als activiteit nog niet is geregistreerd en het ochtend is: triggert
     * een wellness-check.
     */
    fun recordScreenOn() {
        if (!HostOnly.allows(context)) return

        ActivityTracker.log(context, "SCREEN_ON")
        ProtectionWatch.onScreenOn(context)
        // The unlock time is stored outside the morning window too, so a later start() can treat
        // it as recent use.
        prefs.edit().putLong("last_unlock_time", System.currentTimeMillis()).apply()

        if (!getActivityDetected() && !hasAskedToday() && isMorningWindow()) {
            onActivityDetected("scherm (resume)")
        }
    }

    /**
     * De app staat op de voorgrond: de ochtendcheck mag volgen, maar alleen
     * binnen [isMorningWindow].
     */
    fun recordHostIsUp(source: String) {
        if (!getActivityDetected() && !hasAskedToday() && isMorningWindow()) {
            onActivityDetected(source)
        }
    }

    private fun onActivityDetected(source: String) {
        if (!HostOnly.allows(context)) return

        // This is checked again here because checkMovement calls this directly. The flag is set
        // before scheduling so repeated events do not schedule twice; without health consent it
        // is not set, as nothing is scheduled that would reset it.
        if (!getActivityDetected() && !hasAskedToday() && HealthConsent.allowsHealth(context)) {
            ActivityTracker.log(context, "MOTION")
            setActivityDetected(true)
            scheduleWellnessCheck(source)
        }
    }

    /**
     * Plant de proactieve ochtendcheck-trigger in: op de opgegeven checktijd,
     * anders 30-90 minuten na nu.
     */
    private fun scheduleWellnessCheck(source: String) {
        // Zonder toestemming voor gezondheidsdata geen ochtendcheck.
        if (!HealthConsent.allowsHealth(context)) return

        // Eén claim per dag; wordt vrijgegeven door markAsked of bij een fout.
        val today = LocalDate.now().toString()
        // Only one caller per day gets past this point; every exit after it must call markAsked or
        // rollbackClaim, or the claim stays held.
        if (!dayClaim.tryBegin(today, hasAskedToday())) return

        try {
            ObservedWakeTime.record(context)

            // Plan vandaag; een planner-fout mag de ochtendcheck niet blokkeren.
            scope.launch {
                // Planning runs separately; its failure is swallowed and does not affect the
                // claim.
                try { DayPlanner(context).planToday() } catch (e: Throwable) { /* best-effort */ }
            }

            // Op de onboarding-dag zelf geen ochtendcheck.
            val interviewDone = OnboardingPreferences.isInterviewDone(context)
            if (OnboardingPreferences.isOnboardingDayItself(
                    interviewDone,
                    OnboardingPreferences.interviewDoneDate(context),
                )
            ) {
                // On the onboarding day the day is marked as asked, so no retries follow that day;
                // the wake time above has already been recorded.
                markAsked()
                return
            }

            // Terugval: 30-90 minuten na nu.
            val fallbackAt = System.currentTimeMillis() + (30..90).random() * 60 * 1000L

            scope.launch {
                try {
                    // De door de gebruiker opgegeven tijd gaat voor; anders de terugval.
                    val dispatchEpochMs = statedCheckTimeToday() ?: fallbackAt
                    // The id is the same for every attempt on one day.
                    val checkId = checkIdFor(LocalDate.now())
                    val candidate = TriggerCandidate(
                        id = checkId,
                        category = ConsentScope.DAY_START,
                        sourceType = TriggerSourceType.MORNING_WELLNESS_CHECKIN,
                        sourceReferenceId = LocalDate.now().toString(),
                        title = "Narea",
                        spokenMessage = MorningGreeting.forSeed(
                            LocalDate.now().toEpochDay().toInt()),
                        visualMessage = MorningGreeting.visualForSeed(
                            LocalDate.now().toEpochDay().toInt()),
                        scheduledAt = dispatchEpochMs,
                        priority = Priority.P2,
                        requiresExactTiming = true,
                        status = TriggerStatus.PENDING,
                        createdAt = System.currentTimeMillis(),
                    )

                    NareaDatabase.get(context).triggerCandidateDao().upsert(candidate)
                    TriggerScheduler(context).schedule(candidate)
                    // The day is marked only after both the upsert and the schedule succeed; if
                    // either throws, the catch below releases the claim and clears the flag so a
                    // later event can retry.
                    markAsked()

                    try { DayPlanner(context).respaceToday() } catch (e: Throwable) { /* best-effort */ }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown after the rollback so the coroutine still ends as
                    // cancelled.
                    rollbackClaim()
                    throw e
                } catch (e: Exception) {
                    Log.w("MorningWellness", "ochtendcheck niet opgeslagen of ingepland, claim terug: ${e.javaClass.simpleName}")
                    rollbackClaim()
                }
            }
        } catch (e: CancellationException) { // Annulering wordt na de claim-rollback doorgegeven.
            rollbackClaim()
            throw e
        } catch (e: Exception) {
            Log.w("MorningWellness", "ochtendcheck niet ingepland, claim terug: ${e.javaClass.simpleName}")
            rollbackClaim()
        }
    }

    /** Geeft de dag-claim vrij en reset activiteitsdetectie. */
    private fun rollbackClaim() {
        dayClaim.release(LocalDate.now().toString())
        setActivityDetected(false)
    }

    /**
     * De door de gebruiker opgegeven checktijd van vandaag als epoch-ms, of `null` als er geen is
     * of die tijd al voorbij is. Leest eerst `rhythm_override`, daarna `daily_rhythm`.
     */
    private suspend fun statedCheckTimeToday(now: Long = System.currentTimeMillis()): Long? {
        val dao = NareaDatabase.get(context).cachedProfileSectionDao()
        val raw = runCatching {
            // A blank or missing override falls through to daily_rhythm; any exception while
            // reading yields null.
            dao.get("rhythm_override")?.let { readString(it.dataJson, KEY_MORNING_CHECK_TIME) }
                ?.takeIf { it.isNotBlank() }
                ?: dao.get("daily_rhythm")?.let { readString(it.dataJson, KEY_MORNING_CHECK_TIME) }
        }.getOrNull() ?: return null
        // Een relatieve tijd wordt verankerd op de waargenomen wektijd van vandaag.
        MorningCheckTime.relativeMinuteOfDay(raw, ObservedWakeTime.minuteOfDayToday(context))?.let { minuteOfDay ->
            val at = LocalDate.now()
                .atTime(LocalTime.of(minuteOfDay / 60, minuteOfDay % 60))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            return at.takeIf { it > now }
        }
        // Niet te parsen → `null` → terugval.
        val from = parseNlTime(raw, RangePolicy.START) ?: return null
        val to = parseNlTime(raw, RangePolicy.END) ?: return null
        val startMin = from.hour * 60 + from.minute
        // An end before the start collapses onto the start, e.g. "8:00" to "7:30" gives 480 and
        // 480, so 8:00 is used.
        val endMin = (to.hour * 60 + to.minute).coerceAtLeast(startMin)
        // Bij een bereik een willekeurige minuut daarbinnen.
        val pickedMin = if (endMin > startMin) (startMin..endMin).random() else startMin
        val dispatchAt = LocalDate.now()
            .atTime(LocalTime.of(pickedMin / 60, pickedMin % 60))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A time already past today returns null, so the caller uses the fallback instead.
        return dispatchAt.takeIf { it > now }
    }

    /** True als het ochtend is (5:00 - 12:00). */
    private fun isMorningWindow(): Boolean {
        val hour = LocalTime.now().hour
        // Hours 5..11 cover 5:00 through 11:59.
        return hour in 5..11
    }

    /** Markeert vandaag als "gevraagd" en reset activiteitsdetectie. */
    fun markAsked() {
        prefs.edit().putString("last_wellness_date", LocalDate.now().toString()).apply()
        setActivityDetected(false)
        // The date is written before the claim is released, so a later tryBegin already sees
        // hasAskedToday() as true and cannot claim the same day again.
        dayClaim.release(LocalDate.now().toString())
    }

    /**
     * True zodra de ochtendcheck van vandaag is afgehandeld; dezelfde marker als [hasAskedToday].
     */
    fun hasSettledToday(): Boolean = hasAskedToday()

    // MARK: - Private

    private fun hasAskedToday(): Boolean {
        val lastDate = prefs.getString("last_wellness_date", null)
        // The ISO date string changes at midnight, so a new day reads as not asked without any
        // reset.
        return lastDate == LocalDate.now().toString()
    }
}
