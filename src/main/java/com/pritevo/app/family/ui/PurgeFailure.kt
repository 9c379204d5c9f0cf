package com.pritevo.app.family.ui

/**
 * Waarom een purge mislukte.
 */
enum class PurgeFailure {
    /**
     * Declaration order fixes each ordinal; reordering changes any ordinal-based value.
     */
    TRY_AGAIN,

    NOT_ALLOWED,

    NOT_FOUND,

    DISCONNECTED,

    LEGACY_INCOMPLETE,

    /** Elke andere fout. */
    OTHER,
}
