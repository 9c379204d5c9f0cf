/*
 * Records which comfort rung was reached and at what timestamp.
 */
package com.pritevo.app.proactive

data class ComfortStep(val rung: ComfortRung, val at: Long)
