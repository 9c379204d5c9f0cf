package com.pritevo.app.host

/**
 * The voice's speaking pace.
 */
enum class SpeechRate { SLOW, NORMAL, FAST }
