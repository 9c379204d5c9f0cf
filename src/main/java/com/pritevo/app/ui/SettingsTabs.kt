package com.pritevo.app.ui

import com.pritevo.app.shield.watch.Protection

/**
 * Which tabs the settings screen shows for the protections that have currently fallen.
 *
 * The shield tab only appears while at least one protection has fallen.
 */
fun visibleTabs(fallen: Set<Protection>): List<SettingsTab> =
    SettingsTab.entries.filterNot { it == SettingsTab.SHIELD && fallen.isEmpty() }
