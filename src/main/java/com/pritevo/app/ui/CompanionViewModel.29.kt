package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.medication.Medication
import com.pritevo.app.net.NareaApi
import com.pritevo.app.proactive.HostQuietWindows
import com.pritevo.app.proactive.QuietWindow
import com.pritevo.app.proactive.isPlausibleQuietWindow
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        /** Hoe lang de felicitatie na "alles ingenomen" zichtbaar blijft. */
        private const val CONGRAT_DISMISS_MS = 7_000L
    }

    val ctx = getApplication<Application>()
    private lateinit var api: NareaApi

    // --- Mini-beloning: "alles ingenomen" ---
    private var congratsDismissJob: Job? = null

    /** Of de felicitatie in deze VM vandaag al getoond is. */
    private var congratulationsShownToday = false

    /**
     * Wanneer de client inneming meldt: geef bevestiging en vier als dit de laatste
     * ACTIEF geplande dosis was.
     */
    suspend fun showMedicationRecorded(med: Medication) {
        val db = NareaDatabase.get(ctx)
        val today = LocalDate.now()

        // Nieuwe inname geregistreerd — herlaad de gezondheidsstatistieken
        loadHealthData()

        // Dagvoortgang in procenten; zonder gegevens 0.
        val adherence = db.healthDao().getDailyAdherence(today)
        adherencePercentage = adherence?.percentage ?: 0

        addAndSpeak(str(R.string.companion_medication_taken, med.name))

        // Een mini-beloning, alleen als ALLE actief geplande innames (met een
        // bekend dagdeel) voor vandaag zijn afgemeld, er geen doses meer open
        // staan en de felicitatie vandaag nog niet getoond is.
        val takenIds = db.healthDao().getTakenMedicationIds(today).toSet()
        // Medication whose timeOfDay maps to no TimeSlot is left out, so it never blocks the
        // reward.
        val planned = db.healthDao().getActiveMedications()
            .filter { TimeSlot.forTimeOfDay(it.timeOfDay) != null }
        // Without isNotEmpty, a day with no planned medication would pass all() and trigger the
        // reward.
        val allTaken = planned.isNotEmpty() && planned.all { it.id in takenIds }
        // The flag lives only in this ViewModel and is never reset here, so the reward fires at
        // most once per instance, even across days.
        if (allTaken && getTodaysDoses().isEmpty() && !congratulationsShownToday) {
            congratulationsShownToday = true
            showCongratulations = true
            addAndSpeak(str(R.string.companion_medication_all_taken))
            // Cancelling first leaves at most one pending timer able to hide the banner.
            congratsDismissJob?.cancel()
            congratsDismissJob = viewModelScope.launch {
                delay(CONGRAT_DISMISS_MS)
                showCongratulations = false
            }
        }
    }

    /**
     * Start een rustperiode als het antwoord daarom vraagt (`restRequest == "start"`).
     * True als het verzoek hier is afgehandeld; false om verder te gaan met de
     * gewone stil-periode-lijn.
     */
    private fun openHostRest(reply: CompanionReply): Boolean {
        if (reply.restRequest != "start") return false
        // Fire-and-forget op IO; een fout wordt alleen gelogd.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                HostQuietWindows.applyRest(ctx, reply.restRequest, reply.restUntilIso)
            } catch (e: Throwable) {
                DecisionLog.record(ctx,
                    DecisionLog.quietNotOpened(e.message ?: e.javaClass.simpleName))
            }
        }
        // True means the rest was dispatched, not applied, because the launch returns before
        // applyRest runs.
        return true
    }

    private fun openQuietWindow(reply: CompanionReply) {
        // A rest request takes precedence; once it is handled, the quiet fields of the same reply
        // are ignored.
        if (openHostRest(reply)) return
        // Expliciet openen (start) of sluiten (end) van een stille periode.
        val quietRequest = reply.quietRequest
        if (quietRequest == "start") { openHostQuiet(reply); return }
        if (quietRequest == "end") { closeHostQuiet(); return }
        val untilIso = reply.quietUntilIso ?: return
        // Zonder (of met lege) reden valt het label terug op "een afspraak".
        val reason = reply.quietReason?.takeIf { it.isNotBlank() } ?: "een afspraak"
        // De periode loopt van nu tot het opgegeven eindtijdstip.
        val parsedUntil = parseLocalIsoToEpoch(untilIso) ?: return   // onbekend formaat
        val untilMs = parsedUntil
        // Read once so the window start, createdAt and the journal's start time all match.
        val nowMs = System.currentTimeMillis()
        // Onwaarschijnlijke vensters worden genegeerd.
        if (!isPlausibleQuietWindow(untilMs, nowMs)) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val db = NareaDatabase.get(ctx)
                db.quietWindowDao().upsert(
                    QuietWindow("quiet_${UUID.randomUUID()}",
                        startAt = nowMs, endAt = untilMs,
                        reason = reason, createdAt = nowMs))
                // Best-effort een notitie in het dossier (categorie medical).
                val who = (Profile.name(ctx).ifBlank { "" }).ifBlank { "De bewoner" }
                val from = formatClock(nowMs)
                val until = formatClock(untilMs)
                // The quiet window is already stored by now, so with no household it stays active
                // and only the journal note is skipped.
                val hid = HouseholdSession.householdId(ctx) ?: return@launch
                api.addJournalEvent(hid, "medical",
                    "$who was van $from tot $until bij $reason.")
            } catch (e: Throwable) {}
        }
    }
}
