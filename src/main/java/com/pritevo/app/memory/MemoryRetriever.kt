package com.pritevo.app.memory

private const val FAMILY_ROSTER_CEILING = 25
private const val LONG_TERM_CAP = 5
private const val LONG_TERM_WINDOW_DAYS = 30
private const val RELATION_DETAIL_LIMIT = 3
private const val SHORT_TERM_CAP = 8
/**
 * Fourteen days in milliseconds, 1,209,600,000, held as a Long.
 */
private const val SHORT_TERM_WINDOW_MILLIS = 14L * 24 * 60 * 60 * 1000
