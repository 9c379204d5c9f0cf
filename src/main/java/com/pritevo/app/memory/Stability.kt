/*
 * Defines two stability labels, likely stable or temporary, with no behaviour.
 */
package com.pritevo.app.memory

enum class Stability { LIKELY_STABLE, TEMPORARY }
