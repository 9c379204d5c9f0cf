/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pritevo.app.family.ui

internal object HistoryScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
