/*
 * Four plain outcome constants, carrying no data or behavior.
 */
package com.pritevo.app.proactive

enum class PickupDecision {
    NONE,

    REASK,

    ALERT,

    HANDLED,
}
