package com.pritevo.app.companion

import android.content.Context
import java.text.Normalizer
import java.util.Locale

/**
 * Narea's own name: whatever the household chose for her, or [DEFAULT_NAME] until then.
 *
 * Stored in the app's private shared preferences.
 */
object CompanionIdentity {

    private const val PREFS = "narea_companion"
    private const val KEY_NAME = "name"

    /** Used until somebody chooses a valid name. */
    const val DEFAULT_NAME = "Narea"

    const val MAX_LENGTH = 20

    /**
     * A stored name is rechecked on every read, without a host name, so a stored name that fails
     * validation reads as the default.
     */
    fun name(context: Context): String =
        context.prefs().getString(KEY_NAME, null)
            ?.takeIf { validate(it, hostName = null) is Validation.Ok }
            ?: DEFAULT_NAME

    /** Whether a choice has ever been stored; [name] cannot tell, since it falls back to the default. */
    fun hasChosen(context: Context): Boolean = context.prefs().contains(KEY_NAME)

    /**
     * Stores the tidied text without validating it. An invalid value makes hasChosen true while
     * name still returns the default.
     */
    fun set(context: Context, name: String) {
        context.prefs().edit().putString(KEY_NAME, tidy(name)).apply()
    }

    /** The current name, or `null` while it equals [DEFAULT_NAME]. */
    fun customNameOrNull(context: Context): String? = name(context).takeUnless { it == DEFAULT_NAME }

    /**
     * "  Na\n rea " becomes "Na rea". NFC turns a decomposed letter plus accent into one char
     * before any length check.
     */
    fun tidy(raw: String): String = Normalizer
        .normalize(raw, Normalizer.Form.NFC)
        .replace(Regex("\\s+"), " ")
        .trim()

    sealed interface Validation {
        data class Ok(val name: String) : Validation
        enum class Error : Validation { EMPTY, TOO_LONG, NOT_A_NAME, HOST_NAME, RESERVED }
    }

    /** Checks a proposed name after [tidy]; on success the tidied name is returned in [Validation.Ok]. */
    fun validate(raw: String, hostName: String?): Validation {
        val name = tidy(raw)
        return when {
            name.isEmpty() -> Validation.Error.EMPTY
            name.length > MAX_LENGTH -> Validation.Error.TOO_LONG
            !NAME_PATTERN.matches(name) -> Validation.Error.NOT_A_NAME
            // Two-word entries such as "hey google" can match because tidy has already collapsed
            // the inner whitespace to one space.
            name.lowercase() in RESERVED -> Validation.Error.RESERVED
            // She cannot share the host's own name.
            hostName != null && hostName.isNotBlank()
                && name.equals(tidy(hostName), ignoreCase = true) -> Validation.Error.HOST_NAME
            else -> Validation.Ok(name)
        }
    }

    /**
     * Whether [target] names her: the current name, the default name, one of its spoken
     * variants, or the tail end of one of those.
     */
    fun isSelf(context: Context, target: String?): Boolean {
        // "De Narea" becomes "narea": the article goes first, then everything that is not a
        // letter.
        val spoken = tidy(target ?: "").lowercase().removePrefix("de ").removePrefix("het ")
            .filter { it.isLetter() }
        if (spoken.length < 3) return false // too short to be a name
        val own = buildSet {
            // Only letters are kept, so a stored "Na-rea" is compared as "narea".
            add(name(context).lowercase().filter { it.isLetter() })
            add(DEFAULT_NAME.lowercase())
            // The ways it is said, which are not the ways it is spelled.
            addAll(listOf("naria", "nerea", "nareya", "nariya"))
        }
        // A shorter spoken form counts only as the tail of a longer one, so "rea" matches "narea"
        // while "nar" does not.
        return spoken in own || own.any { it.endsWith(spoken) && it.length > spoken.length }
    }

    /** Words that cannot be her name: common replies and other assistants' wake words. */
    private val RESERVED = setOf(
        "stop", "ok", "oke", "oké", "okay", "ja", "nee", "hallo", "hoi", "help",
        "hulp", "alexa", "siri", "google", "hey google", "ok google", "cortana", "bixby",
    )

    /**
     * A name starting with a letter, followed by letters, combining marks, spaces,
     * apostrophes and hyphens.
     */
    private val NAME_PATTERN = Regex("""^\p{L}[\p{L}\p{M} '’-]*$""")

    private fun Context.prefs() =
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
