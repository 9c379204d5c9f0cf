package com.pritevo.app.ui

/**
 * What a host's mic tap means: interrupt the current reply, or start listening.
 */
enum class HostMicTap { BargeIn, StartListening }
