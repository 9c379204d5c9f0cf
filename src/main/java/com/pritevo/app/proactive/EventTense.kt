/*
 * Marks an event as past, today, future or not known.
 */
package com.pritevo.app.proactive

enum class EventTense { PAST, TODAY, FUTURE, UNKNOWN }
