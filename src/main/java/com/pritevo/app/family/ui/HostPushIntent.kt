package com.pritevo.app.family.ui

import com.pritevo.app.family.net.HostDto

/**
 * De gehoste ouder waar een push om gaat. De host-push krijgt een scope-id mee
 * zodat de "Inzien voor"-wisselaar direct op die ouder kan springen.
 */
internal object HostPushIntent {

    /**
     * Extra-sleutel op de host-push-intent. Waarde = de scope-id van de gehoste
     * ouder.
     */
    const val EXTRA_HOST_SCOPE_ID = "com.pritevo.app.EXTRA_HOST_SCOPE_ID"

    /** De scope-id uit de push-extra, of null als er geen (bruikbaar) is. */
    fun scopeFrom(extra: String?): String? = extra?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * De scope die de wisselaar moet selecteren, of null als er niets te doen is:
     * geen scope in de push, een scope die niet in een niet-lege [hosts] voorkomt,
     * of een scope die al [current] is.
     */
    fun selectionFor(extra: String?, hosts: List<HostDto>, current: String): String? {
        val scope = scopeFrom(extra) ?: return null
        // An empty host list skips the membership check, so a pushed scope is still used before
        // the hosts have loaded. Once hosts are present, an unknown scope is ignored.
        if (hosts.isNotEmpty() && hosts.none { it.scopeId == scope }) return null
        // Null for the current scope stops the switcher from reselecting the page already shown.
        return scope.takeIf { it != current }
    }

    /**
     * Stabiel [android.app.PendingIntent]-request-code voor een host-push, uit
     * soort, request-id en scope-id samen. Elk deel mag null zijn.
     */
    fun requestCode(kind: String?, requestId: String?, scopeId: String?): Int =
        listOf(kind, requestId, scopeId).joinToString("|") { it.orEmpty() }.hashCode()
}
