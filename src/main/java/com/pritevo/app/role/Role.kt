package com.pritevo.app.role

/**
 * The three Narea user roles.
 *
 * - [PARENT] — the host; the only role that [HostOnly] allows.
 * - [FAMILY]
 * - [CAREGIVER]
 */
enum class Role { PARENT, FAMILY, CAREGIVER }
