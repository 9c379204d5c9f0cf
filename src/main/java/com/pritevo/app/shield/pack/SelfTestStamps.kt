package com.pritevo.app.shield.pack

/** Storage for the last self-test stamp. */
interface SelfTestStamps {
    fun get(): String?

    /**
     * Takes a single string, the same shape that get returns.
     */
    fun put(value: String)
}
