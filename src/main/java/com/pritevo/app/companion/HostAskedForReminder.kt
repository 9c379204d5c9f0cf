package com.pritevo.app.companion

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Heuristic: true when any host line contains a reminder/alarm/wake-up keyword
 * (herinner, wekker, remind, erinner, recordar …), matched case-insensitively.
 * Pure function of the lines, unit-testable on the JVM.
 */
object HostAskedForReminder {

  // Dutch, English, German and Spanish keywords that signal a "remind/notify" request.
  private val PATTERNS = Regex(
    listOf(
      // Dutch
      "herinner", "herinnering", "wekker", "alarm", "onthoud", "seintje",
      "waarschuw", "laat\\s+(me|mij|het)\\s+weten", "wek\\s+(me|mij)",
      "\\bmaak\\s+(me|mij)\\b.{0,40}\\bwakker\\b",
      "\\bwakker\\s+(maken|gemaakt)\\b", "\\bwekken\\b", "\\bgewekt\\b",
      "roep\\s+(me|mij)", "(niet|nooit)\\s+vergeten", "vergeet\\s+(ik|het)",
      "zeg\\s+(me|mij|het)?\\s*(om|over|morgen|straks|vanavond|vanmiddag)",
      "zet\\s+.{0,40}\\b(agenda|kalender)",
      // English
      "remind", "wake\\s+me", "let\\s+me\\s+know", "don'?t\\s+let\\s+me\\s+forget",
      "tell\\s+me\\s+at",
      // German
      "erinner", "wecker", "weck\\s+mich", "sag\\s+mir\\s+(um|morgen|später|bescheid)",
      "vergessen",
      // Spanish
      "recu[eé]rd", "recordar", "alarma", "despi[eé]rt", "av[ií]same",
      "no\\s+olvid",
    ).joinToString("|"),
    RegexOption.IGNORE_CASE,
  )

  /** True if any of [hostLines] matches a reminder keyword. */
  fun matches(hostLines: List<String>): Boolean =
    hostLines.any { PATTERNS.containsMatchIn(it) }
}
