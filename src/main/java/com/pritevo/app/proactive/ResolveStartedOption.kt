package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase

/**
 * Handelt de gekozen [option] af voor de interactie [interactionId], maar alleen als die
 * interactie nog op een antwoord wacht.
 */
public suspend fun resolveStartedOption(
    app: Context,
    interactionId: String,
    option: InteractionOption,
) {
    val db = NareaDatabase.get(app)
    val interactionDao = db.proactiveInteractionDao()
    val stillWaiting = interactionDao.awaitingResponse().any { it.id == interactionId }
    // If the interaction no longer awaits a response, the call returns, so a late or repeated
    // choice resolves nothing.
    if (!stillWaiting) return
    val triggerDao = NareaDatabase.get(app).triggerCandidateDao()
    OptionResolution.resolve(app, interactionDao, triggerDao, interactionId, option.id, System.currentTimeMillis())
}
