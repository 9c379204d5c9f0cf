/*
 * Names the three files of a shield pack and defines a size constant of 4 MiB (4,194,304 bytes).
 */
package com.pritevo.app.shield.pack

object ShieldPackFormat {
    const val POLICY = "scamshield-policy.json"

    const val RULES = "shield-rules.json"

    const val VECTORS = "selftest-vectors.jsonl"

    val FILE_NAMES = setOf(RULES, POLICY, VECTORS)

    const val MAX_FILE_BYTES = 4L * 1024 * 1024
}
