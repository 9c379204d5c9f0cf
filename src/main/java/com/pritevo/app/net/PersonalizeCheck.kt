package com.pritevo.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Asks the companion service for a personalized phrase; [contextJson] is a JSON object string.
 * Returns `null` when the returned phrase is blank or on any failure.
 */
internal suspend fun NareaApi.personalizeCheck(
    householdId: String,
    triggerType: String,
    contextJson: String,
    style: String,
    companionName: String?,
): String? = withContext(Dispatchers.IO) {
    runCatching {
        // Malformed JSON or a non-object value throws here, so the call returns null without
        // sending a request.
        val parsedContext = Json.parseToJsonElement(contextJson).jsonObject
        val resp = withContext(Dispatchers.IO) {
            personalizeCheckPost(
                "/companion/personalize-check",
                PersonalizeCheckRequest(
                    householdId,
                    triggerType,
                    parsedContext,
                    style,
                    companionName,
                ),
            )
        }
        // A blank phrase is reported as null, the same as any failure.
        resp.phrase.takeIf { it.isNotBlank() }
    }.getOrNull()
}
