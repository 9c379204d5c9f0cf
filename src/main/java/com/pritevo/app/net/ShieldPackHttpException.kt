/*
 * Unchecked exception that carries an HTTP status code and puts that code in its message.
 */
package com.pritevo.app.net

class ShieldPackHttpException(val code: Int) : RuntimeException("shield pack http $code")
