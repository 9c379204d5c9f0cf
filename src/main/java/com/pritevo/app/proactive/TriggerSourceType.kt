package com.pritevo.app.proactive

/**
 * UnconfirmedUrgent uses the constant name as the escalation subject, so renaming a constant
 * changes that subject.
 */
enum class TriggerSourceType {
    MEDICATION,
    APPOINTMENT,
    DAY_START,
    FAMILY_MESSAGE,
    COMMITMENT_FOLLOW_UP,
    WELLBEING_CHECKIN,
    MORNING_WELLNESS_CHECKIN,
    JOURNAL_FOLLOWUP,
    JOURNAL_PATTERN,
    MORNING_WAKE,
    GENERIC_ALARM,
    HYDRATION_CHECK,
    MEAL_CHECK,
    HYDRATION_PATTERN_CHECK,
    SLEEP_CHECK,
    ACTIVITY_SUGGESTION,
    HOMECOMING_CHECK,
    ADVICE,
    COMFORT_OFFER,
    MEAL_PREP,
    GOODNIGHT,
    SCAM_CALL_FOLLOWUP,
}

/** Wake-up and alarm triggers ring on the alarm stream, so they sound through a muted phone. */
val TriggerSourceType.usesAlarmAudio: Boolean
    get() = this == TriggerSourceType.MORNING_WAKE || this == TriggerSourceType.GENERIC_ALARM
