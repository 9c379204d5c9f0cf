package com.pritevo.app.data

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * On-device user profile kept in private SharedPreferences: a display name, an
 * optional photo referenced by URI, voiceprint references with their
 * adaptation counters, and a few flags.
 */
object Profile {
    private const val PREFS = "narea_profile"

    /** Threshold used for the conversation intro. */
    const val CONVERSATION_INTRO_THRESHOLD = 3

    /** The user's display name. Empty string = not set. */
    fun name(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("name", "") ?: ""

    fun setName(context: Context, name: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("name", name.trim()).apply()
    }

    /** The content URI of the chosen photo, or null. */
    fun photoUri(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("photoUri", null)

    fun setPhotoUri(context: Context, uri: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("photoUri", uri).apply()
        // Bump after the write is queued so recomposed readers of photoUriState pick up the new
        // URI.
        photoVersion++
    }

    /** Reactive view of [photoUri]: re-renders when the photo changes. Bumped
     *  in [setPhotoUri] and [clearPhotoUri]. */
    private var photoVersion by mutableIntStateOf(0)

    @Composable
    fun photoUriState(context: Context): String? {
        // Reading the state here makes this composable recompose whenever photoVersion is bumped,
        // since SharedPreferences itself is not observable.
        photoVersion
        return photoUri(context)
    }

    /** The [uploadKey] recorded for the last uploaded photo, or null. */
    fun photoUploadedKey(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("photoUploadedKey", null)

    fun setPhotoUploadedKey(context: Context, householdId: String, uri: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("photoUploadedKey", uploadKey(householdId, uri)).apply()
    }

    /**
     * Household id and URI joined by "|": "h1" and "u" give "h1|u". Changing either one yields a
     * key different from the recorded one.
     */
    fun uploadKey(householdId: String, uri: String): String = "$householdId|$uri"

    fun clearPhotoUri(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("photoUri")
            .remove("photoUploadedKey")
            .apply()
        photoVersion++
    }

    /**
     * Stored as comma-joined floats. Unlike voiceprintFar, an unparsable entry throws
     * NumberFormatException instead of being skipped.
     */
    fun voiceprint(context: Context): FloatArray? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("voiceprint", null)
            ?.split(",")?.map { it.toFloat() }?.toFloatArray()

    fun setVoiceprint(context: Context, embedding: FloatArray, far: FloatArray? = null,
                      nowMs: Long = System.currentTimeMillis()) {
        // A fresh enrolment sets both the working and the enrolled copy and restarts all blend
        // counters, so resetVoiceprintToEnrolment returns to this embedding.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("voiceprint", embedding.joinToString(","))
            .putString("voiceprint_enrolled", embedding.joinToString(","))
            .putLong("voiceprint_enrolled_at", nowMs)
            .remove("voiceprint_blend_day").remove("voiceprint_blends_today")
            .putInt("voiceprint_blends_total", 0)
        // Without a far-field embedding, any older one is removed so it cannot pair with the new
        // enrolment.
        if (far != null) editor.putString("voiceprint_far", far.joinToString(","))
        else editor.remove("voiceprint_far")
        editor.apply()
    }

    /** The far-field reference, or null if none is stored. */
    fun voiceprintFar(context: Context): FloatArray? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("voiceprint_far", null)
            ?.split(",")?.mapNotNull { it.toFloatOrNull() }?.toFloatArray()
            ?.takeIf { it.isNotEmpty() }

    /** The stored references: the current adapted one and the far-field one. */
    fun voiceprints(context: Context): List<FloatArray> =
        listOfNotNull(voiceprint(context), voiceprintFar(context))

    /** When you enrolled (epoch ms), or null if you haven't. */
    fun voiceprintEnrolledAt(context: Context): Long? {
        // 0 is the unset default, so only positive timestamps count as enrolled.
        val t = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("voiceprint_enrolled_at", 0L)
        return if (t > 0L) t else null
    }

    /** Persist a blended *working* reference (the adapted [voiceprint]) and
     *  advance the per-day counter, resetting it when the day rolls over.
     *  The far-field and `voiceprint_enrolled` references are never touched. */
    fun updateAdaptedVoiceprint(context: Context, embedding: FloatArray, today: String) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val day = p.getString("voiceprint_blend_day", null)
        // today is compared as an opaque string. Any different value, including no stored day,
        // restarts the daily count at 1.
        val sameDay = day == today
        p.edit()
            .putString("voiceprint", embedding.joinToString(","))
            .putString("voiceprint_blend_day", today)
            .putInt("voiceprint_blends_today",
                if (sameDay) p.getInt("voiceprint_blends_today", 0) + 1 else 1)
            .putInt("voiceprint_blends_total", p.getInt("voiceprint_blends_total", 0) + 1)
            .apply()
    }

    /** How many self-adaptation blends have fired today (resets on a new day). */
    fun voiceprintBlendsToday(context: Context, today: String): Int {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stale day reads as 0 without writing anything. The stored counter is replaced on the
        // next blend.
        return if (p.getString("voiceprint_blend_day", null) == today)
            p.getInt("voiceprint_blends_today", 0) else 0
    }

    /** Total blends since enrolment or the last reset. */
    fun voiceprintBlendsTotal(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("voiceprint_blends_total", 0)

    /** Throw away adaptation: reset the working reference to the original
     *  enrolment and clear the blend counters. Returns false if nothing was enrolled. */
    fun resetVoiceprintToEnrolment(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only setVoiceprint writes this copy, so its absence means there is no enrolment to
        // return to.
        val enrolled = p.getString("voiceprint_enrolled", null) ?: return false
        p.edit().putString("voiceprint", enrolled).remove("voiceprint_blend_day")
            .remove("voiceprint_blends_today").putInt("voiceprint_blends_total", 0).apply()
        return true
    }

    /**
     * Checks only that the key exists, not that it parses.
     */
    fun hasVoiceprint(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("voiceprint")

    /** Counter for the conversation intro. */
    fun conversationIntroCount(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("conversationIntroCount", 0)

    fun incrementConversationIntroCount(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit().putInt("conversationIntroCount", p.getInt("conversationIntroCount", 0) + 1).apply()
    }

    /** Presence listening is opt-in; off by default. */
    fun presenceListenEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("presenceListenEnabled", false)

    fun setPresenceListenEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("presenceListenEnabled", enabled).apply()
    }
}
