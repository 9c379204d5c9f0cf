/*
 * Lifecycle states of a canonical memory; the DAO's queries match them by name, such as 'ACTIVE'.
 */
package com.pritevo.app.memory

enum class CanonicalStatus { ACTIVE, SUPERSEDED, DELETED }
