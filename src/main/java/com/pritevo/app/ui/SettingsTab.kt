/*
 * Settings screen tabs in declaration order, each with a title string; visibleTabs drops SHIELD
 * while nothing has fallen.
 */
package com.pritevo.app.ui

import androidx.annotation.StringRes

import com.pritevo.app.R

enum class SettingsTab(@StringRes val title: Int) {
    NAREA(R.string.settings_tab_narea),
    CIRCLE(R.string.settings_tab_circle),
    COMMANDS(R.string.settings_tab_commands),
    SHIELD(R.string.settings_tab_shield),
    MEMORY(R.string.settings_tab_memory),
}
