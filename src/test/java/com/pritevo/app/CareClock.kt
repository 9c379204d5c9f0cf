package com.pritevo.app

import org.robolectric.shadows.ShadowAlarmManager
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Sets the default time zone to one where the local hour is now [hour] (the care jobs read the
 * wall clock: doses later today, the morning window). Returns the zone it replaced, for @After.
 */
fun useZoneWhereItIs(hour: Int): TimeZone {
    // After each test Robolectric sets the zone ShadowAlarmManager read when it was loaded: loaded
    // here first, it keeps the machine's zone rather than the one set below for the later classes.
    Class.forName(ShadowAlarmManager::class.java.name, true, ShadowAlarmManager::class.java.classLoader)
    val before = TimeZone.getDefault()
    val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
    var offset = hour - utcHour
    if (offset < -12) offset += 24
    if (offset > 14) offset -= 24
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
    return before
}
