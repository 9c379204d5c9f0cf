package com.pritevo.app.family.ui

/** Default content type for status list items: none. */
val StatusItemDefaultContentType: (Any?) -> Any? = { null }
