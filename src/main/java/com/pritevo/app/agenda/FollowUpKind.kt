/*
 * Direction of a greeting follow-up: an upcoming commitment or a past one.
 */
package com.pritevo.app.agenda

enum class FollowUpKind { AHEAD, BACK }
