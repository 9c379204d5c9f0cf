/*
 * Declares five follow-up action constants, with no data or behaviour of their own.
 */
package com.pritevo.app.proactive

enum class FollowUpAction {
    CONTINUE,
    STOP_ASKED,
    ACKNOWLEDGED,
    END_QUIETLY,
    ESCALATE_THEN_END,
}
