package com.pritevo.app.family.ui

// Default content type for lazy list items: none
private object NoContentType : (Any) -> Any? {
    /**
     * Null puts all items in one content type, so any may be reused.
     */
    override fun invoke(item: Any): Any? = null
}
