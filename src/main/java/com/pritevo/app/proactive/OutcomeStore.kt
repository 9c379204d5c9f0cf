package com.pritevo.app.proactive

/** Opslag voor de geserialiseerde wachtrij. */
interface OutcomeStore {
    /**
     * null means nothing is stored yet, and the queue then starts empty.
     */
    fun read(): String?
    fun write(value: String)
}
