package com.pritevo.app.ui

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.CommitmentState
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

private suspend fun CompanionViewModel.saveFollowUpCommitment(reply: CompanionReply) {
    // A missing or non-ISO follow-up date makes parse throw; the failure, like any insert
    // failure or cancellation, is rethrown to the caller.
    runCatching {
        val date = LocalDate.parse(reply.followUpDate)
        // Due at local midnight of that date, in the device's current zone.
        val dueAtMillis = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val dao = NareaDatabase.get(ctx).commitmentDao()
        dao.insert(Commitment(
            id = "commit_" + UUID.randomUUID(),
            title = reply.followUpEvent,
            dueAt = dueAtMillis,
            kind = CommitmentKind.OTHER,
            noteId = null,
            state = CommitmentState.OPEN,
            createdAt = System.currentTimeMillis()
        ))
    }.getOrThrow()
}
