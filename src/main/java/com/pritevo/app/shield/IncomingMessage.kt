package com.pritevo.app.shield

/** An incoming message as the Shield scorer needs to see it. */
data class IncomingMessage(
    val channel: Channel,
    val sender: String,
    val text: String,
    /** True when the sender is a known contact. */
    val fromKnownContact: Boolean,
    /** True for broadcast (notification-sourced) traffic. */
    val isBroadcast: Boolean = false,
    /** Android package that produced the notification. */
    val sourcePackage: String = "",
)
