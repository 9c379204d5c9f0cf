/*
 * Fixed id that the host identity query uses for its only row.
 */
package com.pritevo.app.host

object HostModelIds {
    const val SINGLETON = "local_host"
}
