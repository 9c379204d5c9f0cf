package com.pritevo.app.data

/**
 * Singleton para la capa de datos (que no tiene Context).
 *
 * `allowed()` nunca bloquea ni hace I/O: solo lee el estado cacheado.
 */
object HealthConsentGate {
    /**
     * Volatile so a state set by update() on one thread is seen by allowed() on another without
     * locking.
     */
    @Volatile
    private var state: HealthConsentPolicy.State? = null

    /** Actualiza el estado cacheado que consulta [allowed]. */
    fun update(s: HealthConsentPolicy.State) {
        state = s
    }

    /**
     * Default optimista: antes del primer update NO bloquea (sin estado
     * cacheado → permitido).
     */
    fun allowed(now: Long = System.currentTimeMillis()): Boolean {
        val s = state ?: return true
        return HealthConsentPolicy.decide(s, now).healthAllowed
    }

    /** Solo tests. */
    fun resetForTest() {
        state = null
    }
}
