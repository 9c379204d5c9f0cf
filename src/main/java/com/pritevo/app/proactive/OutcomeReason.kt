package com.pritevo.app.proactive

/** Reden bij een uitkomst; [code] is de tekstvorm ervan. */
enum class OutcomeReason(val code: String) {
    /**
     * code is the lowercase, underscored form of the constant's name.
     */
    RUST("rust"),

    HUISREGEL("huisregel"),

    NIET_THUIS("niet_thuis"),

    TELEFOON_BEZET("telefoon_bezet"),

    VENSTER_VERLOPEN("venster_verlopen"),

    GEEN("geen"),
}
