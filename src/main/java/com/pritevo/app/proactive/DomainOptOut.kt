package com.pritevo.app.proactive

import android.content.Context
import android.util.Log
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.DecisionLog
import com.pritevo.app.memory.PatternDomain
import com.pritevo.app.memory.PatternDomains
import com.pritevo.app.net.NareaApi
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Houdt bij welke onderwerpen (domeinen) de host via huisregels heeft afgezegd.
 *
 * Een huisregel die een ondersteund onderwerp noemt en een uitdrukkelijke
 * weigering bevat ("vraag niet meer naar drinken"), zet dat onderwerp op
 * afgezegd; controles van dat onderwerp worden dan tegengehouden.
 *
 * De stand wordt als verzameling domeinnamen in de SharedPreferences van dit
 * apparaat opgeslagen. Elke wijziging komt in de log, in de [DecisionLog] en,
 * als er een huishouden is, als gebeurtenis in de gezinsstroom.
 *
 * Bij afzeggen laat [expirePending] de openstaande controles van dat domein
 * vervallen.
 */
object DomainOptOut {

    /**
     * These names locate the stored state; changing them loses every existing opt-out.
     */
    private const val PREFS = "domain_opt_out"
    private const val KEY = "domains"

    /**
     * De domeinen waarvoor een regel een stand kan opleveren. Andere domeinen,
     * zoals medicatie, vallen hier buiten.
     */
    val SUPPORTED: Set<PatternDomain> = setOf(PatternDomain.DRINK, PatternDomain.MEAL)

    /**
     * Herkent een *uitdrukkelijke* weigering van een controle in de tekst van
     * een regel, in het Nederlands en het Engels.
     */
    private val NEGATIVE = Regex(
        buildString {
            // “vraag/herinner … niet/nooit … naar/over/aan/of” — hooguit twee
            // woorden tussen het werkwoord en de ontkenning.
            append("\\b(vraag|vragen|herinner|herinneren)\\w*\\s+(\\w+\\s+){0,2}(niet|nooit)\\s+(meer\\s+)?(naar|over|aan|of)\\b")
            // “vraag … geen … meer”.
            append("|\\b(vraag|vragen)\\w*\\s+(\\w+\\s+){0,1}geen\\s+(\\w+\\s+){1,3}meer\\b")
            // “niet meer naar … vragen” — het object staat tussen het
            // voorzetsel en het werkwoord.
            append("|\\b(niet|nooit)\\s+(meer\\s+)?(naar|over)\\s+\\w+(\\s+\\w+)?\\s+(vragen|beginnen|zeuren)\\b")
            // “begin niet over het drinken” / “zeur niet meer over het eten”.
            append("|\\b(begin|beginnen|zeur|zeuren)\\w*\\s+(\\w+\\s+){0,1}(niet|nooit)\\s+(meer\\s+)?over\\b")
            // Engels.
            append("|\\b(don'?t|do not|stop|never)\\s+(ask|asking|remind|reminding)\\b")
        },
        RegexOption.IGNORE_CASE,
    )

    /** Uitkomst van één regelwijziging: het domein en of het afgezegd wordt. */
    data class Effect(val domain: PatternDomain, val optOut: Boolean)

    /**
     * Het effect op de domeinstand van één regelwijziging, of `null` als de regel
     * geen ondersteund onderwerp raakt of de actie onbekend is.
     *
     * Bij "add" wordt het domein afgezegd als de regel een weigering bevat; bij
     * "remove" juist als de verwijderde regel géén weigering bevatte.
     */
    fun effectOf(action: String, ruleText: String): Effect? {
        val domain = PatternDomains.of(ruleText)

        // Buiten het ondersteunde bereik heeft een regel geen effect.
        if (domain == null || domain !in SUPPORTED) return null

        // The match may be anywhere in the rule text, so any refusal in it counts, regardless of
        // case.
        val withdraws = NEGATIVE.containsMatchIn(ruleText)

        // Removing a rule that held a refusal turns the topic back on; removing a rule without a
        // refusal opts the topic out.
        return when (action) {
            "add" -> Effect(domain, optOut = withdraws)
            "remove" -> Effect(domain, optOut = !withdraws)
            else -> null
        }
    }

    /**
     * Het onderwerp dat bij een controle hoort, of `null` als de controle onder
     * geen ondersteund onderwerp valt.
     */
    fun domainOf(sourceType: TriggerSourceType, text: String): PatternDomain? {
        // Medicatie valt nooit onder een afgezegd onderwerp.
        if (sourceType == TriggerSourceType.MEDICATION) return null

        // Checks for which this returns true never get a domain, so an opt-out never blocks them.
        if (MorningCheckEscalation.silentUntilDeadline(sourceType)) return null

        // Journaalcontroles die medicatie noemen vallen er ook buiten.
        if ((sourceType == TriggerSourceType.JOURNAL_PATTERN || sourceType == TriggerSourceType.JOURNAL_FOLLOWUP)
            && PatternDomains.mentionsMedication(text)
        ) return null

        return when (CheckTopic.topicOf(sourceType, text)) {
            CheckTopic.Topic.HYDRATION -> PatternDomain.DRINK
            CheckTopic.Topic.MEAL -> PatternDomain.MEAL
            else -> null
        }
    }

    /**
     * Het zuivere besluit zonder Android-context: `true` als de controle onder
     * een afgezegd onderwerp valt.
     */
    fun blocks(optedOut: Set<PatternDomain>, sourceType: TriggerSourceType, text: String): Boolean {
        // When nothing is opted out, topic classification is skipped entirely.
        if (optedOut.isEmpty()) return false
        val domain = domainOf(sourceType, text) ?: return false
        return domain in optedOut
    }

    /** De huidige stand. Standaard is geen enkel onderwerp afgezegd; onbekende namen worden overgeslagen. */
    fun optedOut(context: Context): Set<PatternDomain> =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())
            .orEmpty()
            .mapNotNull { runCatching { PatternDomain.valueOf(it) }.getOrNull() }
            .toSet()

    /** Houdt de opgeslagen stand deze controle tegen? */
    fun blocks(context: Context, sourceType: TriggerSourceType, text: String): Boolean =
        blocks(optedOut(context), sourceType, text)

    /**
     * Werk de stand bij na een regelwijziging.
     *
     * Geeft `true` terug bij een werkelijke verandering.
     */
    fun onRuleChange(context: Context, action: String, ruleText: String): Boolean {
        // An unknown action or an unsupported domain stores nothing and returns false.
        val effect = effectOf(action, ruleText) ?: return false

        val current = optedOut(context)
        // Sets are immutable here, so adding a domain that is already opted out, or removing one
        // that isn't, gives an equal set.
        val next = if (effect.optOut) current + effect.domain else current - effect.domain

        // Niets veranderd: geen spoor en geen melding.
        if (next == current) return false

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A new set is built instead of changing the one read from preferences. apply() writes
        // asynchronously, so a read right after sees the new value in memory.
        prefs.edit().putStringSet(KEY, next.map { it.name }.toSet()).apply()

        val onOff = if (effect.optOut) "afgezegd" else "weer aan"
        Log.i("DomainOptOut", "onderwerp ${effect.domain}: $onOff")
        // A failure in the decision log must not undo or stop the change that has already been
        // stored.
        runCatching {
            val detail = if (effect.optOut) "afgezegd door de host" else "weer aan"
            DecisionLog.record(context, "onderwerp ${effect.domain} $detail")
        }

        // Bij afzeggen vervallen de openstaande controles van dit domein.
        if (effect.optOut) expirePending(context, effect.domain)

        notifyFamily(context, effect)
        return true
    }

    /**
     * Laat op de achtergrond de openstaande controles van [domain] vervallen:
     * zet ze op [TriggerStatus.EXPIRED], annuleert de planning, de melding en de
     * spraakladder, en wist daarna ook gewapende ladders die bij dit domein horen.
     * Fouten worden genegeerd.
     */
    private fun expirePending(context: Context, domain: PatternDomain) {
        val appContext = context.applicationContext
        // Expiry runs after this method has already returned true, so callers can't assume pending
        // checks are gone yet.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val dao = NareaDatabase.get(appContext).triggerCandidateDao()

                // Kandidaten vanaf het begin van vandaag.
                val horizon = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()

                dao.upcomingCandidates(horizon)
                    .filter { domainOf(it.sourceType, it.spokenMessage) == domain }
                    .forEach { candidate ->
                        dao.upsert(candidate.copy(status = TriggerStatus.EXPIRED))
                        // Each cancellation is wrapped separately so one failure doesn't skip the
                        // rest. The status is stored before them, so the candidate stays EXPIRED
                        // even if all three fail.
                        runCatching { TriggerScheduler(appContext).cancel(candidate) }
                        runCatching { CheckNotification.cancel(appContext, candidate.id) }
                        runCatching { ProactiveVoiceLadder.clear(appContext, candidate.id) }
                    }

                // Ladders die nog gewapend staan voor een controle van dit domein.
                ProactiveVoiceLadder.allArmed(appContext).forEach { state ->
                    val candidate = dao.get(state.triggerId)
                    if (candidate != null && domainOf(candidate.sourceType, candidate.spokenMessage) == domain) {
                        ProactiveVoiceLadder.clear(appContext, candidate.id)
                    }
                }
            }
        }
    }

    /** Meldt de wijziging als journaalgebeurtenis aan het huishouden, als dit apparaat bij een huishouden hoort. */
    private fun notifyFamily(context: Context, effect: Effect) {
        val appContext = context.applicationContext
        // Through onRuleChange only DRINK and MEAL arrive here. The else branch only keeps the
        // when exhaustive.
        val topic = when (effect.domain) {
            PatternDomain.DRINK -> "drinken"
            PatternDomain.MEAL -> "eten"
            else -> effect.domain.name.lowercase()
        }

        val summary = if (effect.optOut) {
            "Op verzoek van de host vraagt Narea niet meer naar $topic."
        } else {
            "Narea vraagt weer naar $topic."
        }

        CoroutineScope(Dispatchers.IO).launch {
            // A device without a household sends nothing. The request runs off the main thread.
            val householdId = HouseholdSession.householdId(appContext) ?: return@launch
            val api = NareaApi().apply {
                deviceToken = HouseholdSession.deviceToken(appContext)
            }
            // A failed send is dropped and not retried. The local state has already changed.
            runCatching {
                api.addJournalEvent(householdId, "check_opt_out", summary)
            }
        }
    }
}
