package com.pritevo.app.net

/**
 * canRemove never offers removal to a caregiver or when fewer than two hosts exist.
 */
object HostRemoval {
    /**
     * Whether to offer removal.
     *
     * Rule: must not be a caregiver, and must have at least two hosts.
     */
    fun canRemove(hostCount: Int, isCaregiver: Boolean): Boolean =
        !isCaregiver && hostCount >= 2

    /**
     * Status code → typed failure.
     */
    fun failure(status: Int): HostRemoveFailure = when (status) {
        // Any other status, such as 500, maps to OTHER.
        403 -> HostRemoveFailure.NOT_ALLOWED
        404 -> HostRemoveFailure.NOT_FOUND
        410 -> HostRemoveFailure.DISCONNECTED
        else -> HostRemoveFailure.OTHER
    }

    /**
     * Whether to run the invite flow: requires a household, and
     * caregivers see no invite entry.
     */
    fun canStartHostInvite(householdId: String?, isCaregiver: Boolean): Boolean =
        householdId != null && !isCaregiver
}
