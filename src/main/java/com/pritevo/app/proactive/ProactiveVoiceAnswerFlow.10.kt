package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.wellness.ObservedWakeTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ProactiveVoiceAnswerFlow {
    private const val TAG = "ProactiveVoiceAnswerFlow"

    /**
     * Route a wake-prompt answer through [WakeResponse.parse]. A reply that
     * counts as awake for this source is treated as [WakeResponse.Awake].
     *
     *   * Snooze -> reschedule the ladder, confirm the new wake time and
     *     cancel the notification while keeping the ladder.
     *   * Awake -> optionally open a quiet window, confirm, record that the
     *     host is up and cancel the notification.
     *   * Unrecognised -> false, so the caller can fall back.
     */
    private suspend fun handleWakeAnswer(
        context: Context,
        db: NareaDatabase,
        trigger: TriggerCandidate,
        interaction: ProactiveInteraction,
        transcript: String,
        say: suspend (String) -> Unit,
        speakerVerified: Boolean?,
        speechEvidence: Boolean
    ): Boolean {
        val response = WakeResponse.parse(transcript)
        val countsAsAwake = WakeResponse.countsAsAwake(
            trigger.sourceType,
            response,
            HostTurn.classify(transcript),
            speakerVerified,
            speechEvidence
        )
        // A positive countsAsAwake verdict overrides the parsed reply, so even a reply parsed as
        // Snooze or Unrecognised takes the Awake branch.
        val parsed: WakeResponse = if (countsAsAwake) WakeResponse.Awake else response
        return when (val wake = parsed) {
            is WakeResponse.Snooze -> {
                // The Long literal keeps the multiplication out of Int range, e.g. 10 minutes adds
                // 600_000 ms to now.
                val until = System.currentTimeMillis() + wake.minutes * 60_000L
                Log.i(
                    TAG,
                    "snooze begrepen -> " + wake.minutes + " min, volgende om " +
                        SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(until))
                )
                // The new wake time is stored before anything is spoken.
                ProactiveVoiceLadder.snoozeUntil(context, trigger.id, until)
                val clock = wake.untilClock
                // A reply that named a clock time is confirmed by that time rather than by the
                // minute count.
                val ack = if (clock != null) {
                    HostLanguage.pick(
                        "Prima, ik maak je om " + spokenDutchClock(clock.hour, clock.minute) +
                            " weer wakker. Slaap lekker.",
                        "Alright, I will wake you again at " +
                            spokenEnglishClock(clock.hour, clock.minute) + ". Sleep well."
                    )
                } else {
                    HostLanguage.pick(
                        "Prima, ik maak je over " + wake.minutes + " minuten weer wakker. Slaap lekker.",
                        "Alright, I will wake you again in " + wake.minutes + " minutes. Sleep well."
                    )
                }
                say(ack)
                ResponseHandler.resolveSnooze(
                    db.proactiveInteractionDao(),
                    interaction.id,
                    transcript,
                    "snooze " + wake.minutes + " min",
                    System.currentTimeMillis()
                )
                // The ladder keeps running so the snooze alarm can fire later.
                cancelNotificationKeepingLadder(context, trigger)
                true
            }
            WakeResponse.Awake -> {
                if (WakeResponse.asksForQuiet(transcript)) {
                    // A failure to open the quiet window is swallowed, so the greeting and
                    // resolution still happen.
                    runCatching {
                        HostQuietWindows.apply(context, "start", null, "niet gestoord worden")
                    }
                    say(
                        HostLanguage.pick(
                            "Fijn, goedemorgen. Ik laat je met rust.",
                            "Lovely, good morning. I will leave you in peace."
                        )
                    )
                } else {
                    say(HostLanguage.pick("Fijn, goedemorgen.", "Lovely, good morning."))
                }
                ResponseHandler.resolveFreeText(
                    db.proactiveInteractionDao(),
                    interaction.id,
                    transcript,
                    "wakker",
                    System.currentTimeMillis()
                )
                // Each bookkeeping step is wrapped separately, so one failing does not skip the
                // other or the cancel below.
                runCatching { ObservedWakeTime.markHostConfirmedUp(context) }
                runCatching {
                    noteHostIsUp(context, trigger.sourceType, wasSnooze = false, explicitlyAwake = true)
                }
                // Unlike the snooze branch, this uses cancelNotification rather than the
                // ladder-keeping variant.
                cancelNotification(context, trigger)
                true
            }
            // Nothing is resolved or cancelled here, so the interaction and notification stay as
            // they were.
            WakeResponse.Unrecognised -> false
        }
    }
}
