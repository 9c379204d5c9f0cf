package com.pritevo.app.shield.watch

/**
 * The verdict per protection, with the key it is reported under.
 */
enum class Wire(val key: String) {
    /** Seen on. */
    ON("on"),

    /** A fall. */
    OFF("off"),

    /** Off, but optional and never seen on. */
    SKIPPED("skipped"),

    /** The platform could not answer. */
    NOT_APPLICABLE("n/a"),
}
