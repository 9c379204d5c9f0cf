package com.pritevo.app.role

import android.content.Context

/**
 * Pure role gate for host-only features. Only [Role.PARENT] is allowed;
 * FAMILY and CAREGIVER are always refused.
 */
object HostOnly {

    /** True only for the host role (PARENT). */
    fun allows(role: Role?): Boolean = role == Role.PARENT

    /** Convenience wrapper that resolves the persisted role first. */
    fun allows(context: Context): Boolean = allows(RolePreferences.get(context))
}
