package com.pritevo.app.shield.pack

/** Thrown when a [ShieldBudget] is exhausted. Suppression and the stack
 *  trace are disabled, so throwing it is cheap. */
class ShieldBudgetExceeded : RuntimeException(null, null, false, false)
