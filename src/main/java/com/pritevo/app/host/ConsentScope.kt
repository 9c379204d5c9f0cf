package com.pritevo.app.host

/**
 * The kinds of proactive contact a host can consent to; one host_consent row per scope, and each
 * trigger candidate carries the scope it falls under. Stored by name.
 */
enum class ConsentScope {
    SAFETY_ALERTS,
    DAY_START,
    WELLBEING_QUESTIONS,
    MEDICATION,
    APPOINTMENTS,
    FAMILY_MESSAGES,
    ACTIVITY_SUGGESTIONS,
}
