package com.pritevo.app.host

/**
 * How long spoken replies should be.
 */
enum class ResponseLength { SHORT, NORMAL, LONG }
