package com.pritevo.app.family.ui

/**
 * Dagdeel-groepering van de tijdlijn: een kop per deel met een
 * tijdspan-label, begrensd op hele uren.
 */
enum class DayPart(val startHour: Int, val endHour: Int) {
    /**
     * Hours 0–4 belong to no part; EVENING's label ends at 23:59.
     */
    MORNING(5, 12),
    AFTERNOON(12, 17),
    EVENING(17, 24);

    /**
     * Het labelbereik. Stopt één minuut vóór het einduur zodat aangrenzende
     * delen geen overlap tonen.
     */
    val rangeLabel: String get() =
        "%02d:00 – %02d:59".format(startHour, endHour - 1)
}
