package com.pritevo.app.ui

import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.companion.CompanionReply
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.CommitmentState

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Stores the follow-up date of a conversational reply as an OPEN commitment due at the start
 * of that day. Failures are ignored.
 */
internal suspend fun storeFollowUp(viewModel: CompanionViewModel, reply: CompanionReply) {
    // Any failure, from a bad date or from the insert, is swallowed and nothing is stored.
    runCatching {
        // followUpDate must be ISO yyyy-MM-dd; it becomes midnight in the device's current zone.
        val dueAt = LocalDate.parse(reply.followUpDate)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        NareaDatabase.get(viewModel.ctx).commitmentDao().insert(
            Commitment(
                id = "commit_${UUID.randomUUID()}",
                description = reply.followUpEvent.orEmpty(),
                dueAt = dueAt,
                kind = CommitmentKind.OTHER,
                sourceMemoryId = null,
                state = CommitmentState.OPEN,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }
}
