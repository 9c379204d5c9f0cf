/*
 * Abstracts where the theme name string is read and written.
 */
package com.pritevo.app.ui.theme

internal interface ThemeStore {
    fun read(): String?

    fun write(value: String)
}
