package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase

/**
 * Na terug bij Narea's vraag: weggedrukt + geen herhaling. De bron komt uit de nog
 * bewaarde kandidaat, of anders uit wat de vraagladder nog onthoudt. Sluit het beleid
 * de vraag, dan worden de open interacties voor die trigger echt gesloten.
 */
suspend fun closeQuestionsOnBack(
    app: Context,
    ids: List<String>,
    spoke: Boolean,
) {
    // Any failure is swallowed, so pressing back never throws from here.
    runCatching {
        val db = NareaDatabase.get(app)
        val open = db.proactiveInteractionDao().awaitingResponse().filter { it.triggerId in ids }
        for (id in ids) {
            val candidate = db.triggerCandidateDao().get(id)
            // Without a source the id is skipped entirely: ladder and journal stay untouched.
            val source = candidate?.sourceType ?: ProactiveVoiceLadder.current(app, id)?.sourceType ?: continue
            // When back doesn't decline, the ladder keeps this id so it can repeat.
            if (!PopupBackPolicy.backDeclines(spoke, source)) continue
            val matching = open.filter { it.triggerId == id }
            if (PopupBackPolicy.closesQuestionOnBack(spoke, source, matching.isNotEmpty())) {
                QuestionOutcomeReporter.report(app, id, source, QuestionOutcome.WEGGEDRUKT)
                val now = System.currentTimeMillis()
                matching.forEach {
                    db.proactiveInteractionDao().resolve(it.id, "trigger.dismiss", null, now)
                }
            }
            // Runs for every declined id, even when no question was closed.
            ProactiveVoiceLadder.clear(app, id)
            DeliveryJournal.record(app, id, "terug na Narea's vraag: niet nu, geen herhaling en vraag gesloten ($source)")
        }
    }
}
