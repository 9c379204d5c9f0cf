/*
 * Holds a content-type function that maps every item to null.
 */
package com.pritevo.app.family.ui

private val DefaultContentType: (Any?) -> Any? = { null }
