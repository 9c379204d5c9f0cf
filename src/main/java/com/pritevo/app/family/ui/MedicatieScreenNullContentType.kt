/*
 * Content-type function that always returns null, whatever item it receives.
 */
package com.pritevo.app.family.ui

internal object MedicatieScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
