/*
 * Failed backend call, carrying the status code and optional body text.
 */
package com.pritevo.app.net

class NareaHttpException(val code: Int, message: String, val body: String = "") : IllegalStateException(message)
