package com.pritevo.app.proactive

/** Where in the cadence range (start, midpoint or end) a proposal is placed. */
enum class RangePolicy { START, MIDPOINT, END }
