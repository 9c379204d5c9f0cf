/*
 * Declares one file-private Compose size constant of 76 density-independent pixels.
 */
package com.pritevo.app.family.ui

import androidx.compose.ui.unit.dp

/**
 * Being private at top level, only code in this file can read it.
 */
private val KringCenterAvatar = 76.dp
