package com.pritevo.app.medication

import java.time.LocalTime

/**
 * One daily slot for a moment: the moment, the local time it anchors to on
 * each day, and whether that time is a default rather than one the user picked.
 */
data class MomentSlot(val moment: Moment, val time: LocalTime, val isDefault: Boolean)
