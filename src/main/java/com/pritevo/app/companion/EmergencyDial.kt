package com.pritevo.app.companion

/**
 * Pure call-routing rules, Android-free.
 *
 * [sanitize]/[isAllowed] are the emergency-number allowlist (fails closed); [route] decides the
 * dial route: an allowlisted number first, then anything with at least six digits as a number,
 * everything else as a name lookup.
 */
object EmergencyDial {

  /** The numbers that route as emergency numbers (see [isAllowed]). */
  val ALLOWLIST: Set<String> = setOf(
    "112",
    "113",
    "08000113",
    "1813",
    "08001110111",
    "116123",
  )

  /** Strip spaces/dashes; return the canonical number iff it's on the allowlist, else null. */
  fun sanitize(raw: String?): String? {
    // Only whitespace and dashes are removed. "1-1-2" becomes "112", while "(112)" keeps its
    // parentheses and is rejected.
    val n = (raw ?: "").trim().replace(Regex("[\\s-]"), "")
    return if (n.isNotEmpty() && n.all { it.isDigit() } && n in ALLOWLIST) n else null
  }

  /** True iff [raw] sanitizes to a canonical allowlist entry. */
  fun isAllowed(raw: String?): Boolean = sanitize(raw) != null

  /** Where a dial intent routes (decided by [route]; the caller turns it into Intents). */
  sealed interface Route {
    /** A target carrying at least six digits that isn't on the emergency allowlist. */
    data class Number(val number: String) : Route

    /** A target with fewer than six digits, treated as a name to look up. */
    data class Lookup(val name: String) : Route

    /** A number on the emergency allowlist, in its canonical form. */
    data class Emergency(val number: String) : Route
  }

  /**
   * Route a dial intent: an allowlisted number → [Route.Emergency]; at least six digits →
   * [Route.Number]; anything else → [Route.Lookup] with whatever was given.
   */
  fun route(target: String): Route {
    // The allowlist is checked before digit counting, so "112" routes as Emergency rather than
    // Lookup, and "116123" as Emergency rather than Number.
    val allowed = sanitize(target)
    if (allowed != null) return Route.Emergency(allowed)
    val digits = target.count { it.isDigit() }
    return when {
      // Digits are counted anywhere, so "Room 123456" routes as Number, carrying the unchanged
      // target.
      digits >= 6 -> Route.Number(target)
      else -> Route.Lookup(target)
    }
  }

  /** The `tel:` URI for [number]. */
  fun telUri(number: String): String = "tel:$number"
}
