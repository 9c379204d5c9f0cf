package com.pritevo.app.memory

/**
 * Consent state for a memory write.
 *
 * @property GRANTED The user has given consent.
 * @property PENDING Consent has not been given yet.
 */
enum class ConsentStatus { GRANTED, PENDING }
