package com.pritevo.app.proactive

/** What to do after a question got no answer. */
enum class NonAnswerAction { REPEAT, LEAVE_OPEN }
