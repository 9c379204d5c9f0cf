/*
 * Exception carrying the HTTP status code of a failed support request.
 */
package com.pritevo.app.support

class SupportException(val code: Int) : Exception("support request failed: $code")
