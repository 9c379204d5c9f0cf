package com.pritevo.app.family.ui

/** Waarom een ingeplande incheck is misgegaan. */
enum class MissedCheckReason {
    /**
     * Declaration order fixes each ordinal; reordering changes any ordinal-based value.
     */
    NOT_ASKED,

    RUST,

    NIET_THUIS,

    HUISREGEL,

    TELEFOON_BEZET,

    VENSTER_VERLOPEN,

    NOT_OFFERED,

    NO_ANSWER
}
