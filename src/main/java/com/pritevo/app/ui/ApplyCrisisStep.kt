package com.pritevo.app.ui

import com.pritevo.app.proactive.CrisisMode
import com.pritevo.app.proactive.CrisisSession
import com.pritevo.app.proactive.CrisisSignal
import com.pritevo.app.proactive.CrisisStep

/**
 * Conclut une crise décrite par un [CrisisStep.Close] : signale la fin si une session est en
 * cours, puis dit la phrase de clôture, avec l'annonce si l'entourage a été prévenu.
 */
internal suspend fun applyCrisisStep(session: CrisisSession?, viewModel: CompanionViewModel, step: CrisisStep) {
    // With no session nothing is reported, so the closing line gets no announcement.
    val notified = if (session != null) {
        CrisisSignal.reportEnded(viewModel.ctx, session, (step as CrisisStep.Close).how)
    } else {
        false
    }
    // Any step other than CrisisStep.Close throws ClassCastException here, even without a session.
    val line = CrisisMode.closingWithAnnouncement((step as CrisisStep.Close).line, notified)
    // Pendant une conversation, on la ferme avec la phrase de clôture.
    if (viewModel.showConversationScreen) {
        viewModel.closeConversationScreen(line)
    } else {
        viewModel.addAndSpeak(line)
        viewModel.lastSpokenContainsQuestion = false
    }
}
