/*
 * Turns a matching response into a single session reset: a check outside the lock filters most
 * responses, then the locked pass marks the notice before clearing the session and returns true.
 */
package com.pritevo.app.net

class HostRemovedHandler(
    private val ownToken: () -> String?,
    private val clearSession: () -> Unit,
    private val markNotice: () -> Unit,
) {
    fun onResponse(sentToken: String?, status: Int, body: String): Boolean {
        if (!HostRemovedDetector.shouldClear(sentToken, ownToken(), status, body)) return false
        synchronized(this) {
            // Re-check under the lock so only one caller clears the session.
            if (!HostRemovedDetector.shouldClear(sentToken, ownToken(), status, body)) return false
            markNotice()
            clearSession()
            return true
        }
    }
}
