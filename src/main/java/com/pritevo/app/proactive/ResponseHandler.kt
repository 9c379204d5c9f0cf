package com.pritevo.app.proactive

object ResponseHandler {
    const val SNOOZE_ID_MARKER = "_snooze_"
    const val SNOOZE_ACTION = "voice.snooze"
    const val FREE_TEXT_ACTION = "voice.free_text_answer"

    /**
     * Resolves a structured tap/voice option. Returns the new snoozed
     * candidate (already persisted) when the chosen option produces one,
     * or null when the interaction simply ends.
     */
    suspend fun resolve(
        interactionDao: ProactiveInteractionDao,
        triggerDao: TriggerCandidateDao,
        interactionId: String,
        optionId: String,
        respondedAt: Long,
    ): TriggerCandidate? {
        // A missing interaction, trigger or option returns null before anything is recorded.
        val interaction = interactionDao.get(interactionId) ?: return null
        val trigger = triggerDao.get(interaction.triggerId) ?: return null
        val option = trigger.interactionOptions.firstOrNull { it.id == optionId }
            ?: return null

        // Values that parse as Int are written bare and others are quoted, so minutes=15 and
        // label=ok give {"minutes":15,"label":"ok"}. This is null when the option has no
        // parameters.
        val paramsJson = option.parameters?.entries?.joinToString(",", prefix = "{", postfix = "}") {
            "\"${it.key}\":${it.value.toIntOrNull() ?: "\"${it.value}\""}"
        }
        // The resolution is stored before the action-specific steps, so it stays recorded even
        // when the snooze branch later returns null.
        interactionDao.resolve(interactionId, option.action, paramsJson, respondedAt)

        // Marking as improved cancels the other pending candidates for this source.
        if (option.action == "wellbeing.mark_improved" && trigger.sourceReferenceId != null) {
            triggerDao.cancelPendingSiblings(trigger.sourceType, trigger.sourceReferenceId, trigger.id)
        }

        // Snooze returns a new candidate at +minutes.
        if (option.action == "trigger.snooze") {
            // Without a numeric minutes parameter, no snoozed candidate is created.
            val minutes = option.parameters?.get("minutes")?.toLongOrNull() ?: return null
            // The offset counts from respondedAt, not the original scheduledAt, so 15 minutes adds
            // 900000 ms. Putting the response time in the id gives snoozes made at different times
            // distinct ids.
            val snoozed = trigger.copy(
                id = "${trigger.id}$SNOOZE_ID_MARKER${respondedAt}",
                scheduledAt = respondedAt + minutes * 60_000L,
                status = TriggerStatus.PENDING,
            )
            triggerDao.upsert(snoozed)
            return snoozed
        }
        return null
    }

    /**
     * Marks the interaction resolved as a snooze with the user's transcribed voice
     * response and the reply that was produced. Returns true if the interaction existed.
     */
    suspend fun resolveSnooze(
        interactionDao: ProactiveInteractionDao,
        interactionId: String,
        transcript: String,
        finalReply: String,
        respondedAt: Long,
    ): Boolean = resolveSpoken(interactionDao, interactionId, transcript, finalReply, respondedAt, SNOOZE_ACTION)

    /** Free-text question — transcript + the real backend reply. */
    suspend fun resolveFreeText(
        interactionDao: ProactiveInteractionDao,
        interactionId: String,
        transcript: String,
        finalReply: String,
        respondedAt: Long,
    ): Boolean = resolveSpoken(interactionDao, interactionId, transcript, finalReply, respondedAt, FREE_TEXT_ACTION)

    private suspend fun resolveSpoken(
        interactionDao: ProactiveInteractionDao,
        interactionId: String,
        transcript: String,
        finalReply: String,
        respondedAt: Long,
        action: String,
    ): Boolean {
        interactionDao.get(interactionId) ?: return false
        val paramsJson = buildString {
            append("{\"transcript\":")
            append(jsonString(transcript))
            append(",\"reply\":")
            append(jsonString(finalReply))
            append("}")
        }
        interactionDao.resolve(interactionId, action, paramsJson, respondedAt)
        return true
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. Carriage returns are dropped.
     */
    private fun jsonString(value: String): String {
        val escaped = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
        return "\"$escaped\""
    }
}
