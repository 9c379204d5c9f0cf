/*
 * Status code plus body; ok holds for 200 through 299, so 204 passes and 301 fails.
 */
package com.pritevo.app.net

data class HttpStatus(val code: Int, val body: String) {
    val ok: Boolean get() = code in 200..299
}
