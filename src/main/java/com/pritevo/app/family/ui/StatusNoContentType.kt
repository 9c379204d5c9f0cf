package com.pritevo.app.family.ui

// Default content type for the status list items: none
private object StatusNoContentType : (Any) -> String? { override fun invoke(item: Any): String? = null }
