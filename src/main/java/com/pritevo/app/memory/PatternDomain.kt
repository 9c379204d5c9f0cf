package com.pritevo.app.memory

/**
 * Dominios temáticos de los patrones detectados.
 */
enum class PatternDomain { DRINK, MEAL, SLEEP, MOVEMENT, MOOD, OTHER }
