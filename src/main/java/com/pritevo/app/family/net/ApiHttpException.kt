/*
 * Exception that carries a status code and body text besides its message.
 */
package com.pritevo.app.family.net

class ApiHttpException(val code: Int, message: String, val body: String = "") : Exception(message)
