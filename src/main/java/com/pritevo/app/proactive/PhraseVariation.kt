package com.pritevo.app.proactive

/**
 * Pure rotator for fixed phrases; negative seeds wrap around.
 */
fun pickPhrase(variations: List<String>, seed: Int): String {
    val size = variations.size
    // Negative seeds wrap: seed -1 with 3 phrases gives (-1 + 3) % 3 = 2. An empty list throws
    // ArithmeticException.
    val index = ((seed % size) + size) % size
    return variations[index]
}
