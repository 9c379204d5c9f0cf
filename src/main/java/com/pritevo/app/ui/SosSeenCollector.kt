package com.pritevo.app.ui

import com.pritevo.app.R
import com.pritevo.app.push.SosSeenBy

import kotlinx.coroutines.flow.FlowCollector

/**
 * A trusted contact has seen the SOS. Show it like a message and say it.
 */
internal class SosSeenCollector(private val viewModel: CompanionViewModel) : FlowCollector<SosSeenBy> {
    override suspend fun emit(value: SosSeenBy) {
        // Only the first character is uppercased; the rest of the name keeps its case.
        val name = value.name.replaceFirstChar { it.uppercase() }
        // Without a relationship, the bare name is used as the subject.
        val who = value.relationship
            ?.let { viewModel.str(R.string.companion_sos_seen_relation, it, name) }
            ?: name
        val action = viewModel.str(
            if (value.called) R.string.companion_sos_seen_calling else R.string.companion_sos_seen_noticed,
        )
        viewModel.addAndSpeak(viewModel.str(R.string.companion_sos_seen, who, action))
    }
}
