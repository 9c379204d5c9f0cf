package com.pritevo.app.shield.pack

/**
 * Receives shadow-mode event records.
 */
fun interface ShieldPackShadowSink {
    /**
     * Single abstract method, so a lambda can serve as the sink.
     */
    fun add(packVersion: String, version: Int, event: ShieldPackShadowEvent)
}
