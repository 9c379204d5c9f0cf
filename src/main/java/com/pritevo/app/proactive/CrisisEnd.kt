/*
 * Lists how a crisis episode ended, each with a fixed Dutch label.
 */
package com.pritevo.app.proactive

enum class CrisisEnd(val label: String) {
    RECOVERED("hersteld"),
    STOP("stop"),
    SILENCE("stilte"),
    FAMILY("familie gewaarschuwd"),
    INTERRUPTED("onderbroken")
}
