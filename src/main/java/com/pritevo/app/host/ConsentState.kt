package com.pritevo.app.host

/**
 * Whether a host consent entry is in force or has been withdrawn.
 */
enum class ConsentState { ACTIVE, REVOKED }
