package com.pritevo.app.companion

/**
 * Renders the house-rule list and the extra-bubble text. Pure and Android-free.
 */
object HouseRulesDisplay {

  /**
   * `heading` followed by the rules as 1-numbered, trimmed lines, joined by newlines.
   */
  fun numbered(heading: String, rules: List<String>): String =
    (listOf(heading) + rules.mapIndexed { i, r -> "${i + 1}. ${r.trim()}" })
      .joinToString("\n")

  /**
   * The extra bubble text: null when [rules] is null or [action] is neither `add` nor `remove`;
   * otherwise [none] for an empty list, else the numbered list under [heading].
   */
  fun extraBubble(
    action: String?, rules: List<String>?, heading: String, none: String,
  ): String? {
    if (rules == null) return null
    // Null rules hide the bubble even for add or remove. For example, numbered("Rules", [" a "])
    // gives "Rules\n1. a".
    return when (action) {
      "add", "remove" -> if (rules.isEmpty()) none else numbered(heading, rules)
      else -> null
    }
  }
}
