package com.pritevo.app.family.ui

/** Toestand van een dagdeel t.o.v. "nu". */
enum class DayPartState { PAST, CURRENT, UPCOMING }
