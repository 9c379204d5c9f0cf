/*
 * Host scope id and host name read from a push; blank values become null.
 */
package com.pritevo.app.family.push

internal data class PushHostRef(val scopeId: String?, val hostName: String?)
