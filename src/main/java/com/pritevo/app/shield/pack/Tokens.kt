package com.pritevo.app.shield.pack

import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Tokens(): unicode word tokens, runs of letters and digits; everything else
 * is dropped.
 */
object Tokens {
  private val TOKEN = RegexCompat.compileCaseSensitive("[\\p{L}\\p{N}]+")

  fun of(text: String): List<String> {
    val m = TOKEN.matcher(text)
    val out = ArrayList<String>()
    // Tokens keep text order and duplicates. For example, "a-b a" gives [a, b, a], and text with
    // no letter or digit gives an empty list.
    while (m.find()) out.add(m.group())
    return out
  }

  /** Tokens joined as ` tok1 tok2 tok3 `, so every token is space-bounded;
   *  an empty list gives a single space. */
  fun joined(tokens: List<String>): String =
    if (tokens.isEmpty()) " " else tokens.joinToString(" ", " ", " ")
}
