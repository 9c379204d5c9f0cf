/*
 * Levels of humour a host communication profile can prefer.
 */
package com.pritevo.app.host

enum class HumourPreference {
    NONE,
    LIGHT,
    PLAYFUL,
}
