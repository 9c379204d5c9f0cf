/*
 * Kinds a commitment can have. The queries filter appointments by the stored name APPOINTMENT.
 */
package com.pritevo.app.memory

enum class CommitmentKind { CALL, ERRAND, APPOINTMENT_PREP, APPOINTMENT, OTHER }
