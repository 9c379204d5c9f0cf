package com.pritevo.app.family.ui

/** Periodes in dagen: `TODAY` = 0 dagen, `ALL` = onbegrensd (null). */
enum class HistoryRange(val days: Long?) { TODAY(0), DAYS7(7), DAYS30(30), ALL(null) }
