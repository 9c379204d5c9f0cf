package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.agenda.NareaDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Central check for the "support preferences" the user set.
 *
 * Each preference is a feature flag inside section `support_preferences`.
 *
 * A missing section, or JSON that cannot be read, keeps the feature ON.
 * Within a readable section only a value of `"true"` enables it.
 */
object SupportPreferences {

    /**
     * This name is both the profile section key read from the cache and the name used in the class
     * docs.
     */
    const val DOMAIN = "support_preferences"

    /**
     * Returns `true` when the feature is enabled given the raw JSON from
     * the `support_preferences` section. A missing section or unreadable JSON
     * keeps the feature ON; otherwise the flag must be `"true"`.
     */
    fun isEnabled(
        supportPreferencesJson: String?,
        flag: String,
    ): Boolean {
        // A missing section means the user never set preferences, so every feature stays on.
        if (supportPreferencesJson == null) return true // default-ON
        return try {
            // Non-object JSON, or a non-primitive flag value, throws here and falls through to
            // default-ON.
            val obj = Json.parseToJsonElement(supportPreferencesJson).jsonObject
            // A readable section without the flag disables it. A JSON boolean true also passes,
            // because its content is "true". Any other value, including null, disables it.
            val value = obj[flag]?.jsonPrimitive?.content
            value == "true"
        } catch (_: Throwable) {
            true // default-ON
        }
    }

    /**
     * Convenience wrapper: reads the section from the cached-profile table,
     * then checks the flag.
     */
    suspend fun isEnabled(
        context: Context,
        flag: String,
    ): Boolean {
        val section =
            try {
                // A database failure is treated like a missing section, which leaves the feature
                // on.
                NareaDatabase.get(context).cachedProfileSectionDao().get(DOMAIN)
            } catch (_: Throwable) {
                null
            }
        return isEnabled(section?.dataJson, flag)
    }

    /**
     * Cancel all PENDING trigger candidates of the given source type.
     * Cancels alarms and marks candidates as EXPIRED so they never fire.
     */
    suspend fun cancelPending(
        context: Context,
        sourceType: TriggerSourceType,
    ) {
        val db = NareaDatabase.get(context)
        val dao = db.triggerCandidateDao()
        val scheduler = TriggerScheduler(context)
        for (c in dao.pendingBySourceType(sourceType)) {
            try {
                scheduler.cancel(c)
            } catch (_: Throwable) {
                // A failed alarm cancel must not stop the candidate from expiring.
            }
            dao.upsert(c.copy(status = TriggerStatus.EXPIRED))
            // The notification is removed even when the alarm cancel threw, so nothing for this
            // candidate stays visible.
            CheckNotification.cancel(context, c.id)
        }
    }
}
