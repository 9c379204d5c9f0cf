package com.pritevo.app.proactive

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.agenda.NareaDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Welke trigger-ids (MorningCheckLedger / ProactiveVoiceLadder) zijn getoond in gesprek,
 * wachtend op beantwoording. Zodra de host in dat gesprek ANTWOORDT, gelden ze als beantwoord:
 * een BEANTWOORD-uitkomst, ook zonder TTS-route.
 *
 * De ids worden als één komma-gescheiden string in SharedPreferences bewaard tot de host reageert.
 */
internal object ChatDeliveredChecks {

    private const val PREFS = "narea_chat_delivered_checks"
    /**
     * Ids are stored joined by commas, so an id that contains a comma is read back as several ids.
     */
    private const val KEY = "trigger_ids"

    /**
     * Begrens: houd alleen de MOST RECENT [MAX_PENDING] trigger-ids, zodat deze store niet
     * onbegrensd groeit zolang de host niet reageert.
     */
    const val MAX_PENDING = 5

    /** Registreer dat [triggerId] in gesprek is getoond en wacht op een antwoord. Gebatchte write. */
    fun record(context: Context, triggerId: String) {
        // Merging moves an id that is already stored to the end and then keeps the last five. For
        // example, [a,b,c,d,e] plus b gives [a,c,d,e,b], and adding f then gives [c,d,e,b,f].
        prefs(context).edit()
            .putString(KEY, merge(read(context), triggerId).joinToString(","))
            .apply()
    }

    /** Opgeslagen trigger-ids, getrimd en zonder lege items. */
    internal fun read(context: Context): List<String> =
        (prefs(context).getString(KEY, null) ?: "")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * De host ANTWOORDT in gesprek: los per opgeslagen id de blockers op
     * ([MorningCheckLedger.onAnswered] + [ProactiveVoiceLadder.clear]) en wis de store.
     */
    fun clearOnHostReply(context: Context) { takeOnHostReply(context) }

    /** Zelfde als [clearOnHostReply], maar geeft de resolved ids terug zodat aanroeper ze kan scoren. */
    fun takeOnHostReply(context: Context, hostText: String? = null): List<String> {
        // This snapshot is taken before the key is removed, and it is the list that gets reported
        // and returned.
        val resolvedIds = read(context)
        if (resolvedIds.isEmpty()) return emptyList()
        resolvedIds.forEach {
            // Each call is wrapped separately, so a failure for one id does not skip the other
            // call or the remaining ids.
            runCatching { MorningCheckLedger.onAnswered(context, it) }
            runCatching { ProactiveVoiceLadder.clear(context, it) }
        }
        // The store is cleared even when a resolution above failed, so those ids are not retried
        // on the next reply.
        prefs(context).edit().remove(KEY).apply()
        // Per chat-getoonde trigger de uitkomst BEANTWOORD rapporteren, op de achtergrond.
        // Fouten bij het afhandelen van open interacties worden stil genegeerd.
        val app = context.applicationContext
        // This runs in the background on IO, so the function returns before any reporting
        // finishes. The application context is used instead of the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            resolvedIds.forEach { id ->
                QuestionOutcomeReporter.reportForTrigger(app, id, QuestionOutcome.BEANTWOORD)
            }
            // Inhoudelijke host-reply ook als ANTWOORD op een open interactie (automatisch).
            if (!hostText.isNullOrBlank()) {
                // One exception here abandons the free-text resolution for all remaining ids, not
                // just the current one.
                runCatching {
                    val interactionDao = NareaDatabase.get(app).proactiveInteractionDao()
                    resolvedIds.forEach { id ->
                        interactionDao.forTrigger(id).filter { it.state == InteractionState.AWAITING_RESPONSE }
                            .forEach { interaction ->
                                ResponseHandler.resolveFreeText(
                                    interactionDao, interaction.id, hostText,
                                    finalReply = "beantwoord in de chat",
                                    respondedAt = System.currentTimeMillis(),
                                )
                            }
                    }
                }
            }
        }
        return resolvedIds
    }

    /** Voeg [triggerId] toe, dedupeer, behoud de MOST RECENT [max]. Puur. */
    internal fun merge(
        existing: List<String>,
        triggerId: String,
        max: Int = MAX_PENDING,
    ): List<String> =
        (existing.filter { it != triggerId } + triggerId).takeLast(max)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
